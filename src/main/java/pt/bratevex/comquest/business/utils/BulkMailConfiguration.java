/*
 * Maps the BulkMail section of the ComQuest configuration onto bean properties and serves one
 * shared instance of it as the mail settings for bulk sending. getInstance builds that instance
 * once. ConfigurationsProvider reads the class into an object, then the raw properties of the same
 * section are stored beside it in originalConfs. Each setting is a getter/setter pair, most with a
 * @ConfigDefault fallback. Accessors that are not settings carry @ConfigIgnore. writeConfiguration
 * sends the bean's current values back through a configurations service, which comes lazily from
 * the IoC registry unless one was set first.
 */
package pt.bratevex.comquest.business.utils;

import java.util.Properties;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.mail.AbstractMailConfiguration;
import pt.bratevex.dif.utils.mail.IMailConfiguration;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.ConfigurationsProvider;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigAlias;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * The ID, section and virtual path here match CONFIG_ID and CONFIG_SECTION_ID below, and
 * getInstance reads through both, so they must be changed together.
 */
@ConfigID("ComQuest")
@ConfigSectionID("BulkMail")
@ConfigVirtualPathForNode("ComQuest/BulkMail")
public class BulkMailConfiguration extends AbstractMailConfiguration {

	public static final String		CONFIG_ID					= "ComQuest";
	public static final String		CONFIG_SECTION_ID			= "BulkMail";
	
	/**
	 * Singleton instance of the bulkmail configuration
	 */
	private static BulkMailConfiguration	instance						= null;

	/**
	 * Synchronized so that concurrent first callers build only one instance; later calls return
	 * the cached object, so values changed through its setters are seen by every holder. If
	 * readConfiguration throws before the assignment, instance stays null and the next call tries
	 * again.
	 */
	static public synchronized @ConfigIgnore 
	IMailConfiguration getInstance() throws ConfigurationException {
		
		if (instance == null) {

			instance = (BulkMailConfiguration) ConfigurationsProvider.getConfigurations().readConfiguration(BulkMailConfiguration.class);
			// originalConfs keeps the section as raw Properties read through getConfigurations
			// (the registry's IConfigurations), whereas the bean itself came from
			// ConfigurationsProvider; later setter calls do not update it.
			instance.setOriginalConfs(instance.getConfigurations().readConfiguration(CONFIG_ID, CONFIG_SECTION_ID));
			
		}
		return instance;
	
	}
	
	/**
	 * Resolved on first use from the IoC registry and cached in the field; an instance given
	 * through setConfigurations beforehand is used instead.
	 */
	public @ConfigIgnore
	IConfigurations getConfigurations() {
		
		if (configurations == null) {
			configurations = (IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
		}
		return configurations;
	
	}

	/**
	 * Replaces the service that getConfigurations returns, which also changes where
	 * writeConfiguration writes; passing null makes the next getConfigurations call look it up in
	 * the registry again.
	 */
	public void setConfigurations(IConfigurations configurations) {
		
		this.configurations = configurations;
	
	}

	private String			mailServerExtraConfigs;
	private Boolean			disableMailSending;
	private IConfigurations	configurations;
	private String			debugEnabled;
	private String			defaultFromAddress;
	private String			encoding;
	private Long			executedActionsPurgeTime;
	private Long			expirationMonitorInterval;
	private Long			expirationTime;
	private Long			expiredActionsPurgeTime;
	private int				gapBetweenMails;
	private Long			inExecutionActionsFailTime;
	private int				limitMaxEmails;
	private int				limitTimeInterval;
	private String			mailServer;
	private String			mailServerPassword;
	private int				mailServerPort;
	private String			mailServerUsername;
	private Long			maxAttemptsUntilFail;
	private Long			maxAttemptsWaitTimeBetweenAttempts;
	/**
	 * Raw copy of the section taken when getInstance first builds the singleton; stays null on
	 * instances created any other way.
	 */
	private Properties      originalConfs = null;
	private Boolean			useSSL;
	private Boolean 		debugEmail;
	private String			debugEmailAddress;

	/**
	 * Returns the shared singleton, not this object, so called on a separately created instance it
	 * can yield different values.
	 */
	@Override
	public @ConfigIgnore
	IMailConfiguration getCurrentInstance() throws ConfigurationException {

		return getInstance();
	
	}

	@ConfigDefault("false")
	@ConfigAlias(
			name = "Debug destination email active",
			description = "With this mode enabled all mails will be sent to the debug destination email provided."
		)
	public Boolean getDebugEmail() {
		return debugEmail;
	}

	public void setDebugEmail(Boolean debugEmail) {
		this.debugEmail = debugEmail;
	}

	@ConfigDefault("")
	@ConfigAlias(
			name = "Debug destination email",
			description = "The destination email for debug purposes. Only used when this mode is set to active."
		)
	public String getDebugEmailAddress() {
		return debugEmailAddress;
	}

	public void setDebugEmailAddress(String debugEmailAddress) {
		this.debugEmailAddress = debugEmailAddress;
	}

	/**
	 * Kept as a String with default "false", unlike the Boolean getDebugEmail, so readers get text
	 * rather than a flag.
	 */
	@ConfigDefault("false")
	public String getDebugEnabled() {
	
		return debugEnabled;
	
	}

	public void setDebugEnabled(String debugEnabled) {
	
		this.debugEnabled = debugEnabled;
	
	}

	@ConfigDefault("no-reply@company.com")
	public String getDefaultFromAddress() {
	
		return defaultFromAddress;
	
	}

	public void setDefaultFromAddress(String defaultFromAddress) {
	
		this.defaultFromAddress = defaultFromAddress;
	
	}

	@ConfigDefault("false")
	@ConfigAlias(name = "Disable mails", description = "Disable all mails from this pool. All mails will not be sent but the poll will report them as successfully sent.<br/>"
			+ "FOR TESTING PURPOSES ONLY!")
	public Boolean getDisableMailSending() {
	
		return disableMailSending;
	
	}

	public void setDisableMailSending(Boolean disableMailSending) {
	
		this.disableMailSending = disableMailSending;
	
	}

	@ConfigDefault("ISO-8859-1")
	public String getEncoding() {
	
		return encoding;
	
	}

	public void setEncoding(String encoding) {
	
		this.encoding = encoding;
	
	}

	@ConfigDefault("259200")
	public Long getExecutedActionsPurgeTime() {
	
		return executedActionsPurgeTime;
	
	}

	public void setExecutedActionsPurgeTime(Long executedActionsPurgeTime) {
	
		this.executedActionsPurgeTime = executedActionsPurgeTime;
	
	}

	@ConfigDefault("300000")
	public Long getExpirationMonitorInterval() {
	
		return expirationMonitorInterval;
	
	}

	public void setExpirationMonitorInterval(Long expirationMonitorInterval) {
	
		this.expirationMonitorInterval = expirationMonitorInterval;
	
	}

	@ConfigDefault("259200")
	public Long getExpirationTime() {
	
		return expirationTime;
	
	}

	public void setExpirationTime(Long expirationTime) {
	
		this.expirationTime = expirationTime;
	
	}

	@ConfigDefault("259200")
	public Long getExpiredActionsPurgeTime() {
	
		return expiredActionsPurgeTime;
	
	}

	public void setExpiredActionsPurgeTime(Long expiredActionsPurgeTime) {
	
		this.expiredActionsPurgeTime = expiredActionsPurgeTime;
	
	}

	/**
	 * The gap and both limits default to 0; this class only stores the number and gives it no
	 * meaning of its own.
	 */
	@ConfigDefault("0")
	public int getGapBetweenMails() {
	
		return gapBetweenMails;
	
	}

	public void setGapBetweenMails(int gapBetweenMails) {
	
		this.gapBetweenMails = gapBetweenMails;
	
	}

	@ConfigDefault("7200")
	public Long getInExecutionActionsFailTime() {
	
		return inExecutionActionsFailTime;
	
	}

	public void setInExecutionActionsFailTime(Long inExecutionActionsFailTime) {
	
		this.inExecutionActionsFailTime = inExecutionActionsFailTime;
	
	}

	@ConfigDefault("0")
	public int getLimitMaxEmails() {
	
		return limitMaxEmails;
	
	}

	public void setLimitMaxEmails(int limitMaxEmails) {
	
		this.limitMaxEmails = limitMaxEmails;
	
	}

	@ConfigDefault("0")
	public int getLimitTimeInterval() {
	
		return limitTimeInterval;
	
	}

	public void setLimitTimeInterval(int limitTimeInterval) {
	
		this.limitTimeInterval = limitTimeInterval;
	
	}

	@ConfigDefault("smtp.mailhost.example")
	public String getMailServer() {
	
		return mailServer;
	
	}

	public void setMailServer(String mailServer) {
	
		this.mailServer = mailServer;
	
	}
	
	/**
	 * Holds comma-separated key=value entries, as its default shows with three mail.smtp timeout
	 * properties.
	 */
	@ConfigDefault("mail.smtp.connectiontimeout=20000,mail.smtp.timeout=20000,mail.smtp.writetimeout=20000")
	@ConfigAlias(name = "Mail Extra Configurations", description = "Mail Extra Configurations, for more details click <a href=\"https://javaee.github.io/javamail/docs/api/com/sun/mail/smtp/package-summary.html\" target=\"_blank\"" +
			"class=\"externalink\">were</a>")
	public String getMailServerExtraConfigs() {
		
		return mailServerExtraConfigs;
	
	}
	
	public void setMailServerExtraConfigs(String mailServerExtraConfigs) {

		this.mailServerExtraConfigs = mailServerExtraConfigs;

	}

	public String getMailServerPassword() {
	
		return mailServerPassword;
	
	}

	public void setMailServerPassword(String mailServerPassword) {
	
		this.mailServerPassword = mailServerPassword;
	
	}

	public int getMailServerPort() {
	
		return mailServerPort;
	
	}

	public void setMailServerPort(int mailServerPort) {
	
		this.mailServerPort = mailServerPort;
	
	}

	public String getMailServerUsername() {
	
		return mailServerUsername;
	
	}

	public void setMailServerUsername(String mailServerUsername) {
	
		this.mailServerUsername = mailServerUsername;
	
	}

	@ConfigDefault("5")
	public Long getMaxAttemptsUntilFail() {
	
		return maxAttemptsUntilFail;
	
	}

	public void setMaxAttemptsUntilFail(Long maxAttemptsUntilFail) {
	
		this.maxAttemptsUntilFail = maxAttemptsUntilFail;
	
	}

	@ConfigDefault("5000")
	public Long getMaxAttemptsWaitTimeBetweenAttempts() {
	
		return maxAttemptsWaitTimeBetweenAttempts;
	
	}

	public void setMaxAttemptsWaitTimeBetweenAttempts(Long maxAttemptsWaitTimeBetweenAttempts) {
	
		this.maxAttemptsWaitTimeBetweenAttempts = maxAttemptsWaitTimeBetweenAttempts;
	
	}
	
	/**
	 * Returns whatever setOriginalConfs last stored, which is null unless getInstance or a caller
	 * filled it.
	 */
	public @ConfigIgnore
	Properties getOriginalConfs() {

		return originalConfs;
	
	}

	public void setOriginalConfs(Properties originalConfs) {

		this.originalConfs = originalConfs;
	
	}

	@ConfigDefault("false")
	public Boolean getUseSSL() {
	
		return useSSL;
	
	}

	public void setUseSSL(Boolean useSSL) {
	
		this.useSSL = useSSL;
	
	}

	/**
	 * Persists the field values of this object, which need not be the singleton, through
	 * getConfigurations; exceptions from the service pass to the caller.
	 */
	@Override
	public void writeConfiguration() throws Exception {

		getConfigurations().writeConfiguration(this);
	
	}

}
