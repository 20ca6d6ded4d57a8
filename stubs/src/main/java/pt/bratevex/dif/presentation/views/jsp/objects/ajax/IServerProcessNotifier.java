/* Stand-in for the DIF framework, written from the ComQuest callers: receives the progress of a long operation. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

public interface IServerProcessNotifier {

	void notify(int current, int total);
}
