/* Stand-in for the DIF framework, written from the ComQuest callers: a style sheet link or inline CSS rules. */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public class CSSDocumentContribution extends DocumentContribution {

	private final String id;
	private final String url;
	private final StringBuilder css = new StringBuilder();

	public CSSDocumentContribution() {
		this(null, null);
	}

	public CSSDocumentContribution(String id, String url) {
		this.id = id;
		this.url = url;
	}

	/** Adds CSS text (rules) to an inline style contribution. */
	public CSSDocumentContribution addClass(String cssText) {
		css.append(cssText).append('\n');
		return this;
	}

	@Override
	public String getKey() {
		return id != null ? "css:" + id : url != null ? "css:" + url : "css:" + css;
	}

	@Override
	public String toHTML() {
		return url != null ? "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + url + "\"/>\n" : "<style type=\"text/css\">\n" + css + "</style>\n";
	}
}
