/* Stand-in for the DIF framework, written from the ComQuest callers: a task submitted to an execution pool. */
package pt.bratevex.dif.utils.multithreading;

public abstract class TaskExecutor {

	public abstract void executeLogic() throws Exception;
}
