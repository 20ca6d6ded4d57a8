/* Stand-in for the DIF framework, written from the ComQuest callers: a background job run once on its own thread. */
package pt.bratevex.dif.utils.jobs;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.utils.logging.DIFLogger;

public abstract class SingleRunJob extends Thread {

	private final IDIFSession session;

	/** The session may be null (jobs started outside a request). */
	public SingleRunJob(IDIFSession session, boolean mustHaveEncryptedDataAccess) {
		this.session = session;
		setName(getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "-" + getId());
	}

	/** The work of the job; the result tells whether it did anything. */
	protected abstract boolean executeEachTime() throws Exception;

	@Override
	public void run() {
		try {
			boolean done = executeEachTime();
			DIFLogger.getLogger().debug(getName() + " ended" + (done ? "" : " with nothing done")
					+ (session == null ? "" : " (session " + session.getSessionID() + ")"));
		}
		catch (Throwable e) {
			DIFLogger.getLogger().error(getName() + " failed: " + e, e);
		}
	}
}
