/* Stand-in for the DIF framework, written from the ComQuest callers: the Ext JS flavour of the page JavaScript API (libraries, event binding, tips). */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public class AbstractWebUIJavascriptExtImpl {

	/** The files of an Ext library; the base script comes first. */
	public DocumentContributions getExtLib(ExtDependencyLibs lib, Object modeDescriptor) {
		DocumentContributions result = new DocumentContributions();
		if (lib.getCss() != null)
			result.addContribution(new CSSDocumentContribution(lib.name() + "CSS", lib.getCss()));
		if (lib.getScript() != null)
			result.addContribution(new JavaScriptDocumentContribution(lib.name(), lib.getScript()).setOrder(lib.ordinal() - 10));
		return result;
	}

	/** Calls the handler (a function name or expression, with no arguments) when the event happens on the element, once the page has loaded. */
	public DocumentContributions getAttachToEvent(Object modeDescriptor, String elementID, String event, String handlerJS) {
		DocumentContributions result = new DocumentContributions();
		result.addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, "var el = document.getElementById('" + elementID
				+ "');\nif (el) el.addEventListener('" + event + "', function(e) { e.preventDefault(); (" + handlerJS + ")(); });"));
		return result;
	}

	/** Turns on Ext quick tips when Ext is on the page. */
	public DocumentContributions getTipsInitializer() {
		DocumentContributions result = new DocumentContributions();
		result.addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, "if (window.Ext && Ext.tip) Ext.tip.QuickTipManager.init();"));
		return result;
	}
}
