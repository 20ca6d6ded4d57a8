/* Stand-in for the DIF framework, written from the ComQuest callers: a running tag with its language, messages and JavaScript API. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces;

import pt.bratevex.dif.presentation.views.jsp.objects.contributions.WebUIJavascriptAPI;

public interface IDIF2TagExecutionContext extends ITagExecutionContext {

	WebUIJavascriptAPI getWebUIJavascriptAPI();

	/** A message of the tag's class in the current language, null when missing. */
	String getTagMessage(String key);

	String getLanguage();

	/** Opaque: how the page is drawn (passed back to the JavaScript API). */
	String getWebUIModeDescriptor();
}
