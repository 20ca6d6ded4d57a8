/* Stand-in for the DIF framework, written from the ComQuest callers: the page JavaScript API of a tag, whose implementation is the Ext JS one. */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public class WebUIJavascriptAPI {

	private static final AbstractWebUIJavascriptExtImpl IMPL = new AbstractWebUIJavascriptExtImpl();

	public AbstractWebUIJavascriptExtImpl getAPIImpl() {
		return IMPL;
	}
}
