/* Stand-in for the DIF framework, written from the ComQuest callers: a pool that sends queued mail actions on background
 * threads, paced and retried as its mail configuration says. Actions are kept in memory (not persisted across restarts). */
package pt.bratevex.dif.persistentactions.pool.mail;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.AddressException;

import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.IMailConfiguration;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailSender;

public class MailPersistentActionPoolImpl<T extends MailAction> {

	private final String id;
	private final MailSender mailSender;
	private final ScheduledExecutorService executor;
	/** Send times of the last mails, for the rate limit. */
	private final Deque<Long> lastSends = new ArrayDeque<Long>();

	public MailPersistentActionPoolImpl(String id, String description, MailSender mailSender) {
		this.id = id;
		this.mailSender = mailSender;
		AtomicInteger count = new AtomicInteger();
		this.executor = Executors.newScheduledThreadPool(4, r -> {
			Thread t = new Thread(r, id + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		DIFLogger.getLogger().info("Mail pool " + id + " (" + description + ") started");
	}

	/** Queues the action; it is sent asynchronously. */
	public void addAction(T action) {
		action.setMailSender(mailSender);
		executor.execute(() -> run(action));
	}

	private void run(T action) {
		IMailConfiguration conf = mailSender.getConfiguration();
		try {
			waitForTurn(conf);
			action.execute();
		}
		catch (AddressException e) {
			DIFLogger.getLogger().warn("Mail pool " + id + ": undeliverable address, mail dropped: " + e.getMessage());
		}
		catch (Throwable e) {
			long maxAttempts = conf.getMaxAttemptsUntilFail() == null ? 1 : conf.getMaxAttemptsUntilFail();
			if (action.getAttempts() < maxAttempts) {
				long wait = conf.getMaxAttemptsWaitTimeBetweenAttempts() == null ? 0 : conf.getMaxAttemptsWaitTimeBetweenAttempts();
				DIFLogger.getLogger().warn("Mail pool " + id + ": attempt " + action.getAttempts() + " failed, retrying: " + e);
				executor.schedule(() -> run(action), wait, TimeUnit.MILLISECONDS);
			}
			else
				DIFLogger.getLogger().error("Mail pool " + id + ": mail failed after " + action.getAttempts() + " attempts", e);
		}
		finally {
			// the action's database work ends with it, as a request's does
			HibernateUtil.closeCurrentSessions();
		}
	}

	/** Keeps the gap between mails and the limit of mails per time interval. */
	private synchronized void waitForTurn(IMailConfiguration conf) throws InterruptedException {
		long now = System.currentTimeMillis();
		if (!lastSends.isEmpty() && conf.getGapBetweenMails() > 0)
			Thread.sleep(Math.max(0, lastSends.getLast() + conf.getGapBetweenMails() - now));
		if (conf.getLimitMaxEmails() > 0 && conf.getLimitTimeInterval() > 0) {
			long interval = conf.getLimitTimeInterval() * 1000L;
			while (lastSends.size() >= conf.getLimitMaxEmails()) {
				long wait = lastSends.getFirst() + interval - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
				lastSends.removeFirst();
			}
		}
		lastSends.addLast(System.currentTimeMillis());
		while (lastSends.size() > Math.max(1, conf.getLimitMaxEmails()))
			lastSends.removeFirst();
	}
}
