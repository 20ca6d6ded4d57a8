/* Stand-in for the DIF framework, written from the ComQuest callers: one step of a wizard, with its title and HTML. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.report;

public class WizardStepDefinition {

	private final String id;
	private final String html;
	private String title;

	public WizardStepDefinition(String id, String html) {
		this.id = id;
		this.html = html;
	}

	public String getId() {
		return id;
	}

	public String getHtml() {
		return html;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
