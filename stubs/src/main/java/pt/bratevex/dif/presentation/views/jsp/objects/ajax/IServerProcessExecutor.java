/* Stand-in for the DIF framework, written from the ComQuest callers: the work a server process runs in the background. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.Map;

public interface IServerProcessExecutor {

	void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language);
}
