/* Stand-in for the DIF framework, written from the ComQuest callers: general parameters (default language, setting dif.defaultLanguage). */
package pt.bratevex.dif.startup;

public class DIFGeneralConfigurationParameters {

	private static final DIFGeneralConfigurationParameters INSTANCE = new DIFGeneralConfigurationParameters();

	public static DIFGeneralConfigurationParameters getInstance() {
		return INSTANCE;
	}

	public String getDefaultLanguage() {
		return DIFStartupConfiguration.getSetting("dif.defaultLanguage", "en");
	}
}
