/*
 * Renders a survey form editor field. It resolves the form ID from the survey when none was set,
 * and checks the form's question dependency rules. It writes a hidden field holding the value,
 * followed by either a read-only text input or a plain block that carries the action links. When
 * the field is not read-only, it also registers Ext libraries, CSS and on-load JavaScript
 * functions that create or reuse one Ext window per action, each bound to its link's click event.
 * Link IDs, function names and window component IDs are all derived from getId(), so two editors
 * on one page get distinct names. The setters must run before generateSpecificHTMLAfterContent,
 * which reads all of them and caches the resolved form ID in formID.
 */
package pt.bratevex.comquest.business.presentation.taglibs.definition;

import java.util.Map;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.AbstractWebUIJavascriptExtImpl;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.CSSDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ExtDependencyLibs;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.IFormDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputTextDefinition;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.StringUtils;

/**
 * Holds rendering options set through setters. The defaults show the input, enable dependencies
 * and leave protected edit mode off.
 */
public class FormEditorFieldDefinition extends AbstractFormFieldDefinition {
  
  private String cssClass;
  /**
   * Governs three things together: rule validation, the dependencies link and the dependencies
   * window script.
   */
  private boolean enableDependencies = true;
  private boolean enableTranslations = true;
  /**
   * Only its title is read, for the text input's value. Its ID is never used, so formID must be
   * set or resolved separately.
   */
  private Form form;
  /**
   * Either set by the caller or filled from the survey on the first render. Once it is non-null,
   * later renders skip the survey lookup.
   */
  private Long formID;
  /**
   * When true, every generated window config gets the extra key protectedEditMode: true.
   */
  private boolean protectedEditMode = false;
  /**
   * Boxed, but unboxed by the if condition during rendering, so a null value makes rendering throw
   * a NullPointerException.
   */
  private Boolean showInput = true;
  /**
   * Passed only to the text input, so it has no effect when showInput is false.
   */
  private String width = null;
  
  public FormEditorFieldDefinition(IFormDefinition formDefinition) {
    super(formDefinition);
  }

  /**
   * Returns only the markup. As a side effect it adds script, library and style contributions to
   * parentTag when the field is editable.
   */
  public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
    
      StringBuffer buffer = new StringBuffer();
      
      // Looks up the survey only when no form ID was given. The survey comes from the service's
      // survey data set, keyed by the survey ID's string form, and its form's ID is stored in
      // formID for later calls.
      if (getFormID() == null && this.getSurveyID() != null) {
        try {
          formID = ((Survey)((IComQuestService)DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class)).getSurveyDataSet().get(getSurveyID().toString())).getForm().getId();
        } catch (Exception e) {
          // The exception is logged as a warning and not thrown, so formID stays null and
          // rendering carries on.
          new BusinessException("Error retriving the form from the database for the given survey", e).addToExceptionContext("SurveyID", getSurveyID()).log(LogLevel.WARN);
        }
      }
      
      AbstractWebUIJavascriptExtImpl apiImpl = (AbstractWebUIJavascriptExtImpl)parentTag.getWebUIJavascriptAPI().getAPIImpl();
      
      // Read-only fields get only the preview link and none of the window scripts.
      boolean hasEditLink = !isReadonly();
      
      StringBuffer linkBuffer = new StringBuffer();
      // Starts true, so that with dependencies disabled no warning icon or message is shown.
      boolean rulesValid = true;
      String rulesInvalidMessage = null;
      if (enableDependencies) {
        try {
          // Any non-empty map counts as invalid. Only one generic tag message is shown, not the
          // per-dependency messages in the map.
          Map<QuestionDependency, String> validationResult = ComQuestRules.getInstance().validateFormRules(getFormID(), parentTag.getLanguage());
          rulesValid = validationResult.isEmpty();
          if (!rulesValid) {
            rulesInvalidMessage = parentTag.getTagMessage("invalidRulesToCheck");
          }
        }
        catch (Exception e) {
          new BusinessException("Error validating form rules for the given survey", e).addToExceptionContext("SurveyID", getSurveyID()).log(LogLevel.WARN);
          // A validation failure is handled like invalid rules, but uses the errorValidationRules
          // message key.
          rulesValid = false;
          rulesInvalidMessage = parentTag.getTagMessage("errorValidationRules");
        }
      }

      if (hasEditLink) {
        linkBuffer.append("&nbsp;<a id='" + getId() + "EditLink' class='smallbuttons questionIcon' href='#'>" + parentTag.getTagMessage("define") + "</a>");
        
        if (isEnableDependencies()) {
          // The icon reflects the validation outcome: yesIcon when the rules are valid, warnIcon
          // otherwise.
          linkBuffer.append("<a id='" + getId() + "DependenciesLink' class='smallbuttons " + (rulesValid ? "yesIcon" : "warnIcon") + "' href='#'>" + parentTag.getTagMessage("dependenciesTitle") + "</a>");
        }

        linkBuffer.append("&nbsp;<a id='" + getId() + "NumberingLink' class='smallbuttons numbersIcon' href='#'>" + parentTag.getTagMessage("numberQuestions") + "</a>");
        
        if (isEnableTranslations()) {
          linkBuffer.append("<a id='" + getId() + "TranslationLink' class='smallbuttons editIcon' href='#'>" + parentTag.getTagMessage("translateTitle") + "</a>");
        }
      }
      
      // Added even for read-only fields. It opens the survey preview stage in a new tab; when
      // formID is null, the query string reads id=null.
      linkBuffer.append("<a id='"+getId()+"PreviewLink' class='smallbuttons previewIcon' target='_blank' href='page?stage=surveypreview&id="+getFormID()+"'>" + parentTag.getTagMessage("preview") + "</a>");
      
      // rulesInvalidMessage is non-null here because both paths that set rulesValid to false also
      // set a message.
      if (isEnableDependencies() && !rulesValid) {
        linkBuffer.append("<br/><div class=\"paddingtop5\"><img src=\"img/popup_warning.png\" width=\"20px\" /><span class=\"bold error-underline valign leftPad5\">" + rulesInvalidMessage + "</span></div>");
      }
      
      // The hidden field carries the submitted value under the plain ID. The visible input uses
      // getId() plus "desc", so the two IDs never clash.
      buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormHiddenField(getId(), getValue()));
      
      if (getShowInput()) {

        // The visible input is always read-only, and the link markup is rendered inside it as
        // inner content.
        InputTextDefinition definition = new InputTextDefinition(getFormDefinition());
        definition.setId(getId() + "desc");
        definition.setReadonly(true);
        definition.setCssClass(getCssClass());
        definition.setPlaceHolder(parentTag.getTagMessage("emptyText"));
        definition.setWidth(getWidth());
        definition.setFormContainerLayout(getFormContainerLayout());
        
        // Without a Form object the value is empty and the emptyText placeholder shows, even when
        // formID is known.
        if (getForm() != null) {
          definition.setValue(getForm().getTitle());
        } else {
          definition.setValue("");
        }
        definition.setLabel(getLabel());
        definition.setInnerComponentContent(linkBuffer.toString());
        
        buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getInputText(parentTag, form, definition));
        
      } else {
        
        // Without the input, the links are wrapped in a div. It gets a class attribute only when
        // the CSS class is not blank.
        buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(parentTag, form, "<div"+(StringUtils.isNotBlank(getCssClass())?" class=\""+getCssClass()+"\"":"")+">"+linkBuffer+"</div>", null, false));
      }
      
      // Libraries and scripts are registered only when the edit links exist, because only those
      // links open windows.
      if (hasEditLink) {
  
        parentTag.getContributions().addContributions(apiImpl.getExtLib(ExtDependencyLibs.ExtBaseScript, parentTag.getWebUIModeDescriptor()));
        parentTag.getContributions().addContributions(apiImpl.getExtLib(ExtDependencyLibs.DiFComponents, parentTag.getWebUIModeDescriptor()));
        parentTag.getContributions().addContributions(apiImpl.getExtLib(ExtDependencyLibs.ExtComboBoxMultiSelect, parentTag.getWebUIModeDescriptor()));
        parentTag.getContributions().addContributions(parentTag.getWebUIJavascriptAPI().getAPIImpl().getTipsInitializer());
        
        ComQuestCommonContributions.addCommonContributions(parentTag);
        
        // The CheckColumn script and its CheckHeader stylesheet are added as separate
        // contributions, each under its own key.
        parentTag.getContributions().addContribution(
            new JavaScriptDocumentContribution("checkColumn", "js/extjs_4.x/extjs/examples/ux/CheckColumn.js"));
        parentTag.getContributions().addContribution(
            new CSSDocumentContribution("checkColumnCSS", "js/extjs_4.x/extjs/examples/ux/css/CheckHeader.css"));
        
        StringBuffer funcJS = new StringBuffer();
        // For getId() of "f1", this emits showEditWindowf1. It looks up component "f1Editcomp",
        // creates a comquest.FormEditWindow if none exists and otherwise calls reloadForm on it,
        // then removes the mask and shows the window.
        funcJS.append("function showEditWindow"+getId()+"() {" + "\n");
        funcJS.append("  dif.ui.effects.Page.enableMask('" + parentTag.getTagMessage("loading") + "');" + "\n");
        // The window lookup runs 50 ms after the loading mask is enabled. The mask is disabled
        // just before the window is shown.
        funcJS.append("  Ext.defer(function() {" + "\n");
        funcJS.append("    var windowEdit"+getId()+" = Ext.getCmp('"+getId()+"Editcomp');" + "\n");
        funcJS.append("    if (windowEdit"+getId()+" == null)" + "\n");
        funcJS.append("      windowEdit"+getId()+" = Ext.create('comquest.FormEditWindow', {" + "\n");
        funcJS.append("          id: '"+getId()+"Editcomp'," + "\n");
        funcJS.append("          animateTarget: '"+getId()+"EditLink',"+ "\n");
        // The optional config keys each end with a trailing comma and are placed before the
        // closing brace of the config object.
        if (isProtectedEditMode()) {
          funcJS.append("          protectedEditMode: true,\n");
        }
        if (getFormID() != null) {
          funcJS.append("          formID: "+getFormID()+","+ "\n");
        }
        funcJS.append("          });"+ "\n");
        funcJS.append("      else\n");
        funcJS.append("        windowEdit"+getId()+".reloadForm();"+ "\n");
        funcJS.append("      dif.ui.effects.Page.disableMask();" + "\n");
        funcJS.append("      windowEdit"+getId()+".show();" + "\n");
        funcJS.append("    }, 50);" + "\n");
        funcJS.append("}");
        
        // Registered as on-load script and then bound to the link's click by name. The function
        // name built here must match the name passed to getAttachToEvent.
        parentTag.getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, funcJS.toString()));
        parentTag.getContributions().addContributions(apiImpl.getAttachToEvent(parentTag.getWebUIModeDescriptor(), getId() + "EditLink", "click", "showEditWindow"+getId()));
        
        
        //New Window numbering
        funcJS = new StringBuffer();
        // Follows the same pattern, but reuse also reloads the stores of two grids first. Their
        // IDs are the window ID plus QuestionNumberingGrid and PageNumberingGrid.
        funcJS.append("function showNumberingWindow"+getId()+"() {" + "\n");
        funcJS.append("  dif.ui.effects.Page.enableMask('" + parentTag.getTagMessage("loading") + "');" + "\n");
        funcJS.append("  Ext.defer(function() {" + "\n");
        funcJS.append("    var windowNumbering"+getId()+" = Ext.getCmp('"+getId()+"Numberingcomp');" + "\n");
        funcJS.append("    if (windowNumbering"+getId()+" == null) {" + "\n");
        funcJS.append("      windowNumbering"+getId()+" = Ext.create('comquest.FormNumberingWindow', {" + "\n");
        funcJS.append("          id: '"+getId()+"Numberingcomp'," + "\n");
        funcJS.append("          animateTarget: '"+getId()+"NumberingLink',"+ "\n");
        if (isProtectedEditMode()) {
          funcJS.append("          protectedEditMode: true,\n");
        }
        if (getFormID() != null) {
          funcJS.append("          formID: "+getFormID()+","+ "\n");
        }
        funcJS.append("          });"+ "\n");
        funcJS.append("    } else {" +"\n");
        
        funcJS.append("        Ext.getCmp('"+getId()+"NumberingcompQuestionNumberingGrid').getStore().load();");
        funcJS.append("        Ext.getCmp('"+getId()+"NumberingcompPageNumberingGrid').getStore().load();");
          funcJS.append("        windowNumbering"+getId()+".reloadForm();"+ "\n");
        funcJS.append("    }");
        funcJS.append("    dif.ui.effects.Page.disableMask();" + "\n");
        funcJS.append("    windowNumbering"+getId()+".show();" + "\n");
        funcJS.append("  }, 50);" + "\n");
        funcJS.append("}");
        
        parentTag.getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, funcJS.toString()));
        parentTag.getContributions().addContributions(apiImpl.getAttachToEvent(parentTag.getWebUIModeDescriptor(), getId() + "NumberingLink", "click", "showNumberingWindow"+getId()));
        
        
        if (isEnableDependencies()) {
          
          funcJS = new StringBuffer();
          // Unlike the edit and numbering windows, an existing dependencies window is only shown
          // again and is not reloaded.
          funcJS.append("function showDependencyWindow"+getId()+"() {" + "\n");
          funcJS.append("  dif.ui.effects.Page.enableMask('" + parentTag.getTagMessage("loading") + "');" + "\n");
          funcJS.append("  Ext.defer(function() {" + "\n");
          funcJS.append("    var windowDependency"+getId()+" = Ext.getCmp('"+getId()+"Dependenciescomp');" + "\n");
          funcJS.append("    if (windowDependency"+getId()+" == null) {" + "\n");
          funcJS.append("      windowDependency"+getId()+" = Ext.create('comquest.FormDependenciesWindow', {" + "\n");
          funcJS.append("          id: '"+getId()+"Dependenciescomp'," + "\n");
          funcJS.append("          animateTarget: '"+getId()+"DependenciesLink',"+ "\n");
          if (isProtectedEditMode()) {
            funcJS.append("          protectedEditMode: true,\n");
          }
          if (getFormID() != null) {
            funcJS.append("          formID: "+getFormID()+","+ "\n");
          }
          funcJS.append("          });"+ "\n");
          funcJS.append("    }\n");
          funcJS.append("    dif.ui.effects.Page.disableMask();" + "\n");
          funcJS.append("    windowDependency"+getId()+".show();" + "\n");
          funcJS.append("  }, 50);" + "\n");
          funcJS.append("}");
          
          parentTag.getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, funcJS.toString()));
          parentTag.getContributions().addContributions(apiImpl.getAttachToEvent(parentTag.getWebUIModeDescriptor(), getId() + "DependenciesLink", "click", "showDependencyWindow"+getId()));
          
        }
        
        
        if (isEnableTranslations()) {
    
          funcJS = new StringBuffer();
          // Uses the same creation pattern as the other windows and does not reload on reuse.
          funcJS.append("function showTranslationWindow"+getId()+"() {" + "\n");
          funcJS.append("  dif.ui.effects.Page.enableMask('" + parentTag.getTagMessage("loading") + "');" + "\n");
          funcJS.append("  Ext.defer(function() {" + "\n");
          funcJS.append("    var windowTranslation"+getId()+" = Ext.getCmp('"+getId()+"Translationcomp');" + "\n");
          funcJS.append("    if (windowTranslation"+getId()+" == null)" + "\n");
          funcJS.append("      windowTranslation"+getId()+" = Ext.create('comquest.FormTranslationWindow', {" + "\n");
          funcJS.append("          id: '"+getId()+"Translationcomp'," + "\n");
          funcJS.append("          animateTarget: '"+getId()+"TranslationLink',"+ "\n");
          if (isProtectedEditMode()) {
            funcJS.append("          protectedEditMode: true,\n");
          }
          if (getFormID() != null) {
            funcJS.append("          formID: "+getFormID()+","+ "\n");
          }
          funcJS.append("          });"+ "\n");
          funcJS.append("    dif.ui.effects.Page.disableMask();" + "\n");
          funcJS.append("    windowTranslation"+getId()+".show();" + "\n");
          funcJS.append("  }, 50);" + "\n");
          funcJS.append("}");
          
          parentTag.getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, funcJS.toString()));
          parentTag.getContributions().addContributions(apiImpl.getAttachToEvent(parentTag.getWebUIModeDescriptor(), getId() + "TranslationLink", "click", "showTranslationWindow"+getId()));
          
        }
      }
    
    // Only the markup is returned; the scripts reach the page through the contributions added to
    // parentTag above.
    return buffer.toString();

  }

  /**
   * Renders nothing before the content; all of the field's markup comes from
   * generateSpecificHTMLAfterContent.
   */
  public String generateSpecificHTMLBeforeContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
    return "";
  }

  public String getCssClass() {
    return cssClass;
  }
  
  public void setCssClass(String cssClass) {
    this.cssClass = cssClass;
  }

  public Form getForm() {
    return form;
  }

  public void setForm(Form form) {
    this.form = form;
  }
  
  @Override
  public Long getFormID() {
    return formID;
  }
  
  @Override
  public void setFormID(Long formID) {
    this.formID = formID;
  }
  
  public Boolean getShowInput() {
    return showInput;
  }

  public void setShowInput(Boolean showInput) {
    this.showInput = showInput;
  }

  public String getWidth() {
    return width;
  }
  
  public void setWidth(String width) {
    this.width = width;
  }

  /**
   * Read both for the links and window scripts and, through the field, for the rule validation
   * step.
   */
  public boolean isEnableDependencies() {
    return enableDependencies;
  }

  public void setEnableDependencies(boolean enableDependencies) {
    this.enableDependencies = enableDependencies;
  }

  // Translations are always disabled, regardless of the enableTranslations flag
  public boolean isEnableTranslations() {
    return false;
  }

  public void setEnableTranslations(boolean enableTranslations) {
    this.enableTranslations = enableTranslations;
  }

  /**
   * Read once per window script, so it applies to every window this field opens.
   */
  public boolean isProtectedEditMode() {
    return protectedEditMode;
  }

  public void setProtectedEditMode(boolean protectedEditMode) {
    this.protectedEditMode = protectedEditMode;
  } 
  
}
