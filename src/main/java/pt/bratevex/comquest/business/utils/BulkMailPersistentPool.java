/*
 * Lazily builds one shared mail action pool for ComQuest bulk mail, whose sender takes its
 * settings from the BulkMailConfiguration singleton; synchronization stops concurrent first
 * callers from creating two pools.
 */
package pt.bratevex.comquest.business.utils;

import pt.bratevex.dif.persistentactions.pool.mail.MailPersistentActionPoolImpl;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailSender;
import pt.bratevex.utils.config.ConfigurationException;

public class BulkMailPersistentPool {

	private static MailPersistentActionPoolImpl<MailAction> pool;

	public static synchronized MailPersistentActionPoolImpl<MailAction> getPool() throws ConfigurationException {

		if (pool == null)
			pool = new MailPersistentActionPoolImpl<MailAction>("ComQuestBulkMail", "ComQuest mail pool", new MailSender(BulkMailConfiguration.getInstance()));
		
		return pool;
	
	}

}
