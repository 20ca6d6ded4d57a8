/* Stand-in for the DIF framework, written from the ComQuest callers: the Javassist class pool shared by class generations. */
package pt.bratevex.utils.bytecode.holders;

import javassist.ClassPool;
import javassist.LoaderClassPath;

public class HolderRepository {

	private static ClassPool pool;
	private static int users;

	/** Starts a batch of class generations. */
	public static synchronized void initializeInternals() {
		users++;
		getClassPool();
	}

	/** Ends a batch; the pool (and its compiled classes) is dropped when no batch is left. */
	public static synchronized void cleanUp() {
		if (users > 0 && --users == 0)
			pool = null;
	}

	/** The pool, created on first use; it sees the application's classes. */
	public static synchronized ClassPool getClassPool() {
		if (pool == null) {
			pool = new ClassPool(true);
			pool.appendClassPath(new LoaderClassPath(getClassLoader()));
		}
		return pool;
	}

	/** The loader of the application's classes. */
	public static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : HolderRepository.class.getClassLoader();
	}
}
