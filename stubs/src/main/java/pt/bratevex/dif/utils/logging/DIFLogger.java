/* Stand-in for the DIF framework, written from the ComQuest callers: the framework's shared logger. */
package pt.bratevex.dif.utils.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DIFLogger {

	private static final Log LOGGER = LogFactory.getLog("DIF");

	/** The logger has debug/info/warn/error(Object) and isDebugEnabled/isInfoEnabled. */
	public static Log getLogger() {
		return LOGGER;
	}
}
