package pt.bratevex.comquest.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID(value="ComQuest")
@ConfigSectionID("Config/General")
public class ComQuestConfiguration {

	private static ComQuestConfiguration configuration = null;
	private Long defaultAccountCountry;
	
	public ComQuestConfiguration() {}

	@ConfigIgnore()
	public static ComQuestConfiguration getInstance() {
		if (configuration == null) {
			// Read once through the registered IConfigurations implementation and cached, so later
			// calls return this same object and stored changes made afterwards are not reloaded.
			configuration = ((IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)).readConfiguration(ComQuestConfiguration.class);
		}
		return configuration;
	}

	/**
	 * Applies when the ComQuest "Config/General" section stores no value for this key.
	 */
	@ConfigDefault("169")
	public Long getDefaultAccountCountry() {
		return defaultAccountCountry;
	}

	/**
	 * @param defaultAccountCountry the defaultAccountCountry to set
	 */
	public void setDefaultAccountCountry(Long defaultAccountCountry) {
		this.defaultAccountCountry = defaultAccountCountry;
	}
}
