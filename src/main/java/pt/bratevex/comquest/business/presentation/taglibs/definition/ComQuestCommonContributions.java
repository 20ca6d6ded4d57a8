/*
 * Helper that registers the ComQuest stylesheet and script with a tag's contributions, so that
 * every widget needing them can add both in a single call.
 */
package pt.bratevex.comquest.business.presentation.taglibs.definition;

import pt.bratevex.dif.presentation.views.jsp.objects.contributions.CSSDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.ITagExecutionContext;

public class ComQuestCommonContributions {
	
	public static void addCommonContributions(ITagExecutionContext tagExecutionContext) {
		
		// Add contributions for the custom CSS and javascript
		tagExecutionContext.getContributions().addContribution(new CSSDocumentContribution("comquestAPICSS", "css/css_comquest.css"));
		// The script contribution gets order -2 and the stylesheet keeps whatever order it starts
		// with.
		tagExecutionContext.getContributions().addContribution(new JavaScriptDocumentContribution("comQuest", "js/comquest.js").setOrder(-2));
		
	}
	
}
