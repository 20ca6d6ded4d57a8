/* Stand-in for the DIF framework, written from the ComQuest callers: a script file or an inline script (head or on load; an on-load script runs in
   the page's global scope, so the functions it declares can be called by name). */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public class JavaScriptDocumentContribution extends DocumentContribution {

	private final String id;
	private final String url;
	private final ScriptletScope scope;
	private final String script;

	public JavaScriptDocumentContribution(ScriptletScope scope, String script) {
		this.id = null;
		this.url = null;
		this.scope = scope;
		this.script = script;
	}

	public JavaScriptDocumentContribution(String id, String url) {
		this.id = id;
		this.url = url;
		this.scope = ScriptletScope.HEAD;
		this.script = null;
	}

	/** Lower orders are drawn first. */
	public JavaScriptDocumentContribution setOrder(int order) {
		this.order = order;
		return this;
	}

	@Override
	public String getKey() {
		return url != null ? "js:" + (id != null ? id : url) : "js:" + scope + ":" + script;
	}

	@Override
	public String toHTML() {
		if (url != null)
			return "<script type=\"text/javascript\" src=\"" + url + "\"></script>\n";
		if (scope == ScriptletScope.ON_LOAD)
			return "<script type=\"text/dif-onload\">\n" + script + "\n</script>\n<script type=\"text/javascript\">\n(function(s) { window.addEventListener('load', function() { (0, eval)(s.text); }); })(document.currentScript.previousElementSibling);\n</script>\n";
		return "<script type=\"text/javascript\">\n" + script + "\n</script>\n";
	}
}
