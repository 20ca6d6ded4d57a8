/* Stand-in for the DIF framework, written from the ComQuest callers: runs an executor on its own thread, keeping its progress (found again through the user session). */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class GenericServerProcessWorker implements IServerProcessNotifier {

	/** The session that started the process. */
	protected IDIFSession session;
	private final IServerProcessExecutor executor;
	private final String sessionKey;
	private final Map<String, Object> params;
	private final ServerProcessResult result = new ServerProcessResult();

	/** Does not start the process (see start()); the two flags of the callers change nothing here. */
	public GenericServerProcessWorker(IServerProcessExecutor executor, IDIFSession session, String sessionKey, Map<String, Object> params, boolean flag1,
			boolean flag2) {
		this.executor = executor;
		this.session = session;
		this.sessionKey = sessionKey;
		this.params = params == null ? new HashMap<String, Object>() : params;
	}

	/** The worker kept in the session under the key; else a new one, stored there and started. */
	public static GenericServerProcessWorker getInstance(IServerProcessExecutor executor, IDIFSession session, String sessionKey,
			HashMap<String, Object> params, boolean flag) {
		synchronized (session) {
			Object existing = session.getAttribute(sessionKey);
			if (existing instanceof GenericServerProcessWorker)
				return (GenericServerProcessWorker) existing;
			GenericServerProcessWorker worker = new GenericServerProcessWorker(executor, session, sessionKey, params, flag, true);
			session.addAttribute(sessionKey, worker);
			worker.start();
			return worker;
		}
	}

	/** Runs the executor on a new thread; ended when it returns, failed when it throws. */
	public synchronized void start() {
		if (result.isHasStarted())
			return;
		result.setHasStarted(true);
		result.setStartDate(new Date());
		String language = session == null || session.getLanguage() == null ? DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage()
				: session.getLanguage();
		Thread thread = new Thread(() -> {
			try {
				executor.execute(this, params, language);
			}
			catch (Throwable e) {
				DIFLogger.getLogger().error("Server process " + sessionKey + " failed", e);
				setProcessFailed();
			}
			finally {
				result.setHasEnded(true);
				result.setFinishDate(new Date());
			}
		}, "ServerProcess-" + sessionKey);
		thread.setDaemon(true);
		thread.start();
	}

	public ServerProcessResult getResult() {
		return result;
	}

	/** The progress; once the process has ended or failed it is removed from the session. */
	public ServerProcessResult getResultAndCleanupAfterFinish() {
		if ((result.isHasEnded() || result.isHasFailed()) && session != null && session.getAttribute(sessionKey) == this)
			session.addAttribute(sessionKey, null);
		return result;
	}

	public void notify(String description, int current, int total) {
		result.setCurrentActionDescription(description);
		notify(current, total);
	}

	@Override
	public void notify(int current, int total) {
		result.setCurrentCount(current);
		result.setTotalCount(total);
	}

	public void setLogLines(List<String> logLines) {
		result.setLogLines(logLines);
	}

	public void setProcessFailed() {
		result.setHasFailed(true);
		result.setFinishDate(new Date());
	}
}
