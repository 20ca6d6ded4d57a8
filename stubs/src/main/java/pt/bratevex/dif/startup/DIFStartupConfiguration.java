/* Stand-in for the DIF framework, written from the ComQuest callers: framework settings from dif.properties (a system property of the same name wins). */
package pt.bratevex.dif.startup;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class DIFStartupConfiguration {

	private static Properties settings;

	/** A framework setting: the system property of that name, else dif.properties, else the default. */
	public static synchronized String getSetting(String key, String defaultValue) {
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = DIFStartupConfiguration.class.getClassLoader().getResourceAsStream("dif.properties")) {
				if (in != null)
					settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read dif.properties", e);
			}
		}
		String value = System.getProperty(key, settings.getProperty(key));
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static boolean getDeveloperMode() {
		return Boolean.parseBoolean(getSetting("dif.developerMode", "false"));
	}

	public static boolean getTestingMode() {
		return Boolean.parseBoolean(getSetting("dif.testingMode", "false"));
	}
}
