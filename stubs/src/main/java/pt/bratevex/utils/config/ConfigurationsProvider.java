/* Stand-in for the DIF framework, written from the ComQuest callers: gives the configurations service. */
package pt.bratevex.utils.config;

import pt.bratevex.utils.config.impl.ConfigurationsImpl;

public class ConfigurationsProvider {

	private static final IConfigurations configurations = new ConfigurationsImpl();

	public static IConfigurations getConfigurations() {
		return configurations;
	}
}
