/* Stand-in for the DIF framework, written from the ComQuest callers: reads a schema's foreign keys and unique indexes (JDBC metadata) to word constraint violations. */
package pt.bratevex.dif.model.hibernate;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;

public class ConstraintMessageDefaultImpl implements IConstraintMessage {

	/** Constraint or index name (upper case) to message. */
	private static final Map<String, String> MESSAGES = new ConcurrentHashMap<String, String>();

	/** Reads the foreign keys and unique indexes of every table of the schema. */
	@SuppressWarnings("deprecation")
	public static void initializeOracleConstraints(String schema, Session session) throws SQLException {
		DatabaseMetaData metaData = session.connection().getMetaData();
		List<String> tables = new ArrayList<String>();
		try (ResultSet rs = metaData.getTables(null, schema, "%", new String[] { "TABLE" })) {
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME"));
		}
		for (String table : tables) {
			try (ResultSet rs = metaData.getImportedKeys(null, schema, table)) {
				while (rs.next())
					put(rs.getString("FK_NAME"), table + "." + rs.getString("FKCOLUMN_NAME") + " refers to " + rs.getString("PKTABLE_NAME")
							+ ": the referred record must exist, and cannot be deleted while it is referred to");
			}
			try (ResultSet rs = metaData.getIndexInfo(null, schema, table, true, false)) {
				while (rs.next())
					put(rs.getString("INDEX_NAME"), "There is already a " + table + " record with the same " + rs.getString("COLUMN_NAME"));
			}
		}
	}

	private static void put(String name, String message) {
		if (name != null)
			MESSAGES.putIfAbsent(name.toUpperCase(Locale.ROOT), message);
	}

	/** The message of the first known constraint named in the error (or its causes), else the error's own message. */
	public static String getMessage(Throwable error) {
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			String text = cause.getMessage() == null ? "" : cause.getMessage().toUpperCase(Locale.ROOT);
			for (Map.Entry<String, String> entry : MESSAGES.entrySet())
				if (text.matches("(?s).*\\b" + java.util.regex.Pattern.quote(entry.getKey()) + "\\b.*"))
					return entry.getValue();
		}
		return error.getMessage();
	}
}
