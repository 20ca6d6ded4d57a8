/* Stand-in for the DIF framework, written from the ComQuest callers: the settings a mail sender and its pool read. */
package pt.bratevex.dif.utils.mail;

import pt.bratevex.utils.config.ConfigurationException;

public interface IMailConfiguration {

	String getDefaultFromAddress();

	String getEncoding();

	Boolean getDisableMailSending();

	Boolean getDebugEmail();

	String getDebugEmailAddress();

	/** Milliseconds to wait between two mails. */
	int getGapBetweenMails();

	/** At most this many mails per getLimitTimeInterval() seconds (0: no limit). */
	int getLimitMaxEmails();

	int getLimitTimeInterval();

	Long getMaxAttemptsUntilFail();

	/** Milliseconds between two attempts of a failed mail. */
	Long getMaxAttemptsWaitTimeBetweenAttempts();

	IMailConfiguration getCurrentInstance() throws ConfigurationException;

	void writeConfiguration() throws Exception;
}
