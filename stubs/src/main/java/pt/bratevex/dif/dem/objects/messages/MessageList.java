/* Stand-in for the DIF framework, written from the ComQuest callers: messages of a class, read from <class path>.properties and <class path>_<lang>.properties (UTF-8). */
package pt.bratevex.dif.dem.objects.messages;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.startup.DIFStartupConfiguration;

public class MessageList {

	private final Class<?> owner;
	private final Map<String, Map<String, String>> byLanguage = new ConcurrentHashMap<String, Map<String, String>>();

	public MessageList(Class<?> owner) {
		this.owner = owner;
	}

	/** A fresh mutable copy of the messages in that language (re-read every time in developer mode). */
	public Map<String, String> getMessages(String language) {
		String lang = language == null ? "" : language;
		Map<String, String> messages = DIFStartupConfiguration.getDeveloperMode() ? null : byLanguage.get(lang);
		if (messages == null) {
			messages = new HashMap<String, String>();
			String base = owner.getName().replace('.', '/');
			load(base + ".properties", messages);
			if (!lang.isEmpty())
				load(base + "_" + lang + ".properties", messages);
			byLanguage.put(lang, messages);
		}
		return new HashMap<String, String>(messages);
	}

	private void load(String resource, Map<String, String> into) {
		try (InputStream in = owner.getClassLoader().getResourceAsStream(resource)) {
			if (in == null)
				return;
			Properties p = new Properties();
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String key : p.stringPropertyNames())
				into.put(key, p.getProperty(key));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read messages " + resource, e);
		}
	}
}
