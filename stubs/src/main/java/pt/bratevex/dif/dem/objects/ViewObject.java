/* Stand-in for the DIF framework, written from the ComQuest callers: a view (JSP path) a stage answers with. */
package pt.bratevex.dif.dem.objects;

public class ViewObject {

	private final String target;

	public ViewObject(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}
}
