/* Stand-in for the DIF framework, written from the ComQuest callers: logs each SQL statement at debug level under a context header. */
package pt.bratevex.dif.model.sql;

import java.util.List;

import pt.bratevex.dif.utils.logging.DIFLogger;

public class SQLTraceLogger implements ISQLTraceInterceptor {

	private String debugContextInfoHeader;

	public SQLTraceLogger(String debugContextInfoHeader) {
		this.debugContextInfoHeader = debugContextInfoHeader;
	}

	public String getDebugContextInfoHeader() {
		return debugContextInfoHeader;
	}

	public void setDebugContextInfoHeader(String debugContextInfoHeader) {
		this.debugContextInfoHeader = debugContextInfoHeader;
	}

	@Override
	public void traceSQL(String sql, List<Object> parameters, long millis) {
		if (DIFLogger.getLogger().isDebugEnabled())
			DIFLogger.getLogger().debug(getDebugContextInfoHeader() + "\nSQL (" + millis + " ms): " + sql + "\nParameters: " + parameters);
	}
}
