/* Stand-in for the DIF framework, written from the ComQuest callers: a pool that runs tasks in parallel threads. */
package pt.bratevex.dif.utils.multithreading;

public interface IMultiThreadExecutor {

	void submitTask(TaskExecutor task);

	/** Blocks until every submitted task ended (failures are logged); shutDown ends the pool's threads. */
	void waitForAllThreadsToFinish(boolean shutDown) throws InterruptedException;
}
