/* Stand-in for the DIF framework, written from the ComQuest callers: a help entry of a form field. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans;

public class HelpItem {

	private final String id;
	private final String title;
	private final String text;

	public HelpItem(String category, String id, String title, String text) {
		this.id = id;
		this.title = title;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
