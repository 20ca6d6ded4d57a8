/* Stand-in for the DIF framework, written from the ComQuest callers: told of every statement an SQL data set runs. */
package pt.bratevex.dif.model.sql;

import java.util.List;

public interface ISQLTraceInterceptor {

	void traceSQL(String sql, List<Object> parameters, long millis);
}
