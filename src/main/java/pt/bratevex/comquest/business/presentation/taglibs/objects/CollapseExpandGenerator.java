/*
 * Builds the HTML fragments and on-load JavaScript for a block that can be collapsed and expanded.
 * generate() fills in the wrapper's start and end tags and the two trigger links, with link texts
 * taken from the CustomForm "collapse" and "expand" messages for the given language. When the
 * block is inactive, all three fragments are empty strings, so callers can emit them either way.
 * Every element id and script function name is blockID plus a fixed suffix, so the markup from
 * generate() and getTitleToogleArea() must be on the page for the script from
 * addTriggerJavaScript() to find it.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import java.util.Map;

import pt.bratevex.comquest.business.presentation.taglibs.CustomForm;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.DocumentContributions;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;

public class CollapseExpandGenerator {
    
    private boolean     active;
    
    /**
     * Prefix for every generated element id and JavaScript function name; the constructor always
     * replaces this default.
     */
    private String      blockID            = "";
    
    private String      innerBlockEndHTML;
    
    private String      innerBlockStartHTML;
    
    private String      triggerHTML;
    
    /**
     * Sets only the id and the flag; the three HTML fields stay null until generate() fills them,
     * so their getters return null on an instance built directly.
     */
    public CollapseExpandGenerator(String blockID, boolean active) {
        
        this.blockID = blockID;
        this.active = active;
    }
    
    public static CollapseExpandGenerator generate(boolean mustBeActive, String id, boolean startExpanded, String language) {
        
        Map<String, String> messages = AbstractDIFTag.getTagMessages(CustomForm.class,language);
        CollapseExpandGenerator result = new CollapseExpandGenerator(id, mustBeActive);
        
        if (mustBeActive) {
            
            StringBuilder b = new StringBuilder();
            
            b.append("<div id=\"");
            b.append(id);
            b.append("CollapsableArea\"");
            // A block that starts collapsed is hidden with an inline display:none, which matches
            // the script's check of style.display == '' for the expanded state.
            if (!startExpanded) {
                b.append(" style=\"display: none;\"");
            }
            b.append(">");
            result.innerBlockStartHTML = b.toString();
            result.innerBlockEndHTML = "</div>";
            
            b = new StringBuilder();
            
            b.append("<div class=\"surveyCollapsableAreaTriggers\">\n");
            // Only one link is visible at a time: the collapse link is hidden when the block
            // starts collapsed, and the expand link is hidden when it starts expanded.
            b.append("<a class=\"collapse " + (startExpanded ? "" : "hide") + "\" id=\"");
            b.append(id);
            b.append("Collapse\" href=\"#\"/>");
            b.append(messages.get("collapse"));
            b.append("</a>\n");
            b.append("<a class=\"expand " + (startExpanded ? "hide" : "") + "\" id=\"");
            b.append(id);
            b.append("Expand\" href=\"#\"/>");
            b.append(messages.get("expand"));
            b.append("</a></div>");
            result.triggerHTML = b.toString();
        }
        else {
            result.innerBlockStartHTML = "";
            result.innerBlockEndHTML = "";
            result.triggerHTML = "";
        }
        return result;
    }
    
    public void addTriggerJavaScript(DocumentContributions contributions) {
        
        if (isActive()) {
            StringBuilder b = new StringBuilder();
            
            // The collapse function hides the area and swaps the hide class so that only the
            // expand link shows; the expand function below does the reverse.
            b.append(blockID + "Collapse = function(){\n");
            b.append("    Ext.get('" + blockID + "CollapsableArea').dom.style.display = 'none';\n");
            b.append("    Ext.get('" + blockID + "Expand').removeCls('hide');\n");
            b.append("    Ext.get('" + blockID + "Collapse').addCls('hide');\n");
            b.append("}\n");
            
            b.append(blockID + "Expand = function(){\n");
            b.append("    Ext.get('" + blockID + "CollapsableArea').dom.style.display = '';\n");
            b.append("    Ext.get('" + blockID + "Expand').addCls('hide');\n");
            b.append("    Ext.get('" + blockID + "Collapse').removeCls('hide');\n");
            b.append("}\n");
            
            // Binds the toggle to the title wrapper from getTitleToogleArea(), which must be
            // rendered with the same blockID. The click decides its direction from the area's
            // inline display style.
            b.append("Ext.get('" + blockID + "titleColapseToggle').on('click', function(){\n");
            b.append("    var isExpanded = Ext.get('" + blockID + "CollapsableArea').dom.style.display == '';\n");
            b.append("    if (isExpanded)\n");
            b.append("        " + blockID + "Collapse();\n");
            b.append("    else\n");
            b.append("        " + blockID + "Expand();\n");
            b.append("});");
            // ON_LOAD scope makes the script run after the elements it looks up by id are in the
            // document.
            contributions.addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, b.toString()));
        }
    }
    
    /**
     * Returns a script statement that calls the function addTriggerJavaScript() defines; it only
     * works on a page where that script was contributed.
     */
    public String getCollapseFunctionCall() {
        
        return blockID + "Collapse();";
    }
    
    public String getExpandFunctionCall() {
        
        return blockID + "Expand();";
    }
    
    public String getInnerBlockEndHTML() {
        
        return innerBlockEndHTML;
    }
    
    public String getInnerBlockStartHTML() {
        
        return innerBlockStartHTML;
    }
    
    /**
     * Wraps the given title in the element that the trigger script's click handler is bound to;
     * when the block is inactive, the wrapper is still produced but nothing is bound to it.
     */
    public String getTitleToogleArea(String titleHTML) {
        
        StringBuilder b = new StringBuilder();
        b.append("<div id=\"" + blockID + "titleColapseToggle\" class=\"collapsibleTitle\">");
        b.append(titleHTML);
        b.append("</div>");
        return b.toString();
    }
    
    public String getTriggerHTML() {
        
        return triggerHTML;
    }
    
    public boolean isActive() {
        
        return active;
    }
}
