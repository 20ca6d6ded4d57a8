/* Stand-in for the DIF framework, written from the ComQuest callers: one page resource (style or script), drawn as HTML. */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public abstract class DocumentContribution {

	protected int order;

	/** Identifies the resource so that it is added to a page once. */
	public abstract String getKey();

	public abstract String toHTML();

	public int getOrder() {
		return order;
	}
}
