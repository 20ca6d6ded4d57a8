/* Stand-in for the DIF framework, written from the ComQuest callers: creates named thread pools over java.util.concurrent. */
package pt.bratevex.dif.utils.multithreading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import pt.bratevex.dif.utils.logging.DIFLogger;

public class MultiThreadExecuterUtils {

	public static IMultiThreadExecutor newExecutionPool(final String name) {
		final AtomicInteger count = new AtomicInteger();
		final ExecutorService pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()),
				r -> new Thread(r, name + "-" + count.incrementAndGet()));

		return new IMultiThreadExecutor() {

			private final List<Future<?>> tasks = new ArrayList<Future<?>>();

			public synchronized void submitTask(TaskExecutor task) {
				tasks.add(pool.submit(() -> {
					task.executeLogic();
					return null;
				}));
			}

			public void waitForAllThreadsToFinish(boolean shutDown) throws InterruptedException {
				List<Future<?>> pending;
				synchronized (this) {
					pending = new ArrayList<Future<?>>(tasks);
					tasks.clear();
				}
				for (Future<?> f : pending) {
					try {
						f.get();
					}
					catch (ExecutionException e) {
						DIFLogger.getLogger().error("Task of pool " + name + " failed: " + e.getCause(), e.getCause());
					}
				}
				if (shutDown)
					pool.shutdown();
			}
		};
	}
}
