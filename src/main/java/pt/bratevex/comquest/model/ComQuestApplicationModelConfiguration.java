package pt.bratevex.comquest.model;

import java.io.InputStream;
import java.util.Properties;

import pt.bratevex.dif.utils.configurations.IApplicationModelConfigurations;

/**
 * Database settings of the comquest model: read from comquest-db.properties on the classpath, each
 * key overridable by a system property of the same name.
 */
public class ComQuestApplicationModelConfiguration implements IApplicationModelConfigurations {

	public static final String FILE = "/comquest-db.properties";
	private final Properties properties = new Properties();

	public ComQuestApplicationModelConfiguration() {
		try (InputStream in = ComQuestApplicationModelConfiguration.class.getResourceAsStream(FILE)) {
			if (in != null)
				properties.load(in);
		}
		catch (Exception e) {
			throw new IllegalStateException("Cannot read " + FILE, e);
		}
	}

	private String get(String key) {
		return System.getProperty(key, properties.getProperty(key, ""));
	}

	public String getURL() {
		return get("comquest.db.url");
	}

	public String getUser() {
		return get("comquest.db.user");
	}

	public String getPassword() {
		return get("comquest.db.password");
	}
}
