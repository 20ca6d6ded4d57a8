/* Stand-in for the DIF framework, written from the ComQuest callers: registration settings (default profile), a configuration bean. */
package pt.bratevex.dif.utils;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif")
@ConfigSectionID("Registration")
public class RegistrationConfiguration {

	private String defaultProfileID;

	/** Read afresh from the configuration store. */
	@ConfigIgnore
	public static RegistrationConfiguration getInstance() {
		return DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(RegistrationConfiguration.class);
	}

	public String getDefaultProfileID() {
		return defaultProfileID;
	}

	public void setDefaultProfileID(String defaultProfileID) {
		this.defaultProfileID = defaultProfileID;
	}
}
