/* Stand-in for the DIF framework, written from the ComQuest callers: an action run (and retried) by an action pool. */
package pt.bratevex.dif.pools;

import java.io.Serializable;

public abstract class AbstractAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private int attempts = 0;

	/** Does the action's work; returns the action as it stands after it. */
	protected abstract AbstractAction doExecute() throws Exception;

	/** Runs one attempt; called by the pool. */
	public AbstractAction execute() throws Exception {
		attempts++;
		return doExecute();
	}

	public int getAttempts() {
		return attempts;
	}
}
