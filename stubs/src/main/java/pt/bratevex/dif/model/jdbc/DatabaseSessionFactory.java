/* Stand-in for the DIF framework, written from the ComQuest callers: JDBC connections to an external database, one per thread. */
package pt.bratevex.dif.model.jdbc;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseSessionFactory {

	private static final Map<String, DatabaseSessionFactory> INSTANCES = new ConcurrentHashMap<String, DatabaseSessionFactory>();

	private final String url;
	private final String user;
	private final String password;
	private final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();

	private DatabaseSessionFactory(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/** The factory of a database and user (one per pair). */
	public static DatabaseSessionFactory getInstance(String url, String user, String password) throws SQLException, PropertyVetoException {
		return INSTANCES.computeIfAbsent(url + "|" + user, key -> new DatabaseSessionFactory(url, user, password));
	}

	/** The thread's connection: the same one on every call, reopened when closed. */
	public Connection getConnection() throws SQLException {
		Connection current = connection.get();
		if (current == null || current.isClosed()) {
			current = DriverManager.getConnection(url, user, password);
			connection.set(current);
		}
		return current;
	}
}
