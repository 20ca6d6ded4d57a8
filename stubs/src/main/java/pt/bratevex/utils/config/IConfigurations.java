/* Stand-in for the DIF framework, written from the ComQuest callers: reads and writes configuration beans. */
package pt.bratevex.utils.config;

import java.util.Properties;

public interface IConfigurations {

	/** A new bean of the class filled from its stored values, or from @ConfigDefault where none is stored. */
	<T> T readConfiguration(Class<T> configurationClass);

	/** The stored values of one configuration section. */
	Properties readConfiguration(String configID, String sectionID);

	/** Stores the bean's configuration properties. */
	void writeConfiguration(Object bean) throws ConfigurationException;
}
