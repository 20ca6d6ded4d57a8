/* Stand-in for the DIF framework, written from the ComQuest callers: a configuration cannot be read or written. */
package pt.bratevex.utils.config;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
