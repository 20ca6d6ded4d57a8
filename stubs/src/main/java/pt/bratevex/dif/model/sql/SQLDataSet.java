/* Stand-in for the DIF framework, written from the ComQuest callers: read-only data set over an SQL statement run with JDBC. */
package pt.bratevex.dif.model.sql;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.utils.common.AttributeDefinition;

public class SQLDataSet implements IDataSet<GenericBeanAttributes> {

	private final Session session;
	private final Connection connection;
	private final String sql;
	private final SQLDialect dialect;
	private ISQLTraceInterceptor traceInterceptor;
	private Map<String, AttributeDefinition> definitions;

	/** Runs on the session's connection, inside its transaction. */
	public SQLDataSet(Session session, String sql, SQLDialect dialect) {
		this(session, null, sql, dialect);
	}

	public SQLDataSet(Connection connection, String sql, SQLDialect dialect) {
		this(null, connection, sql, dialect);
	}

	private SQLDataSet(Session session, Connection connection, String sql, SQLDialect dialect) {
		this.session = session;
		this.connection = connection;
		this.sql = sql;
		this.dialect = dialect;
	}

	@SuppressWarnings("deprecation")
	private Connection getConnection() {
		return session != null ? session.connection() : connection;
	}

	String getSQL() {
		return sql;
	}

	public ISQLTraceInterceptor getTraceInterceptor() {
		return traceInterceptor;
	}

	public void setTraceInterceptor(ISQLTraceInterceptor traceInterceptor) {
		this.traceInterceptor = traceInterceptor;
	}

	public String getDatabaseURL() {
		try {
			return getConnection().getMetaData().getURL();
		}
		catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	/** Runs a statement with its parameters (traced); each row becomes a bean keyed by column label. */
	List<GenericBeanAttributes> run(String statement, List<Object> parameters) {
		long start = System.currentTimeMillis();
		List<GenericBeanAttributes> rows = new ArrayList<GenericBeanAttributes>();
		try (PreparedStatement ps = getConnection().prepareStatement(statement)) {
			for (int i = 0; i < parameters.size(); i++)
				ps.setObject(i + 1, parameters.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData metaData = rs.getMetaData();
				while (rs.next()) {
					GenericBeanAttributes row = new GenericBeanAttributes();
					for (int c = 1; c <= metaData.getColumnCount(); c++) {
						Object value = rs.getObject(c);
						row.setAttribute(metaData.getColumnLabel(c), value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value);
					}
					rows.add(row);
				}
			}
		}
		catch (SQLException e) {
			throw new DataSetException(e.getMessage() + "\nSQL: " + statement, e);
		}
		finally {
			if (traceInterceptor != null)
				traceInterceptor.traceSQL(statement, parameters, System.currentTimeMillis() - start);
		}
		return rows;
	}

	@Override
	public QuerySQLDataSet query() {
		return new QuerySQLDataSet(this);
	}

	@Override
	public GenericBeanAttributes get(Object id) {
		return id == null ? null : query().equals("id", id.toString()).singleValue();
	}

	@Override
	public GenericBeanAttributes insert(GenericBeanAttributes bean) {
		throw new DataSetException("An SQL data set is read only");
	}

	@Override
	public GenericBeanAttributes update(GenericBeanAttributes bean) {
		throw new DataSetException("An SQL data set is read only");
	}

	@Override
	public void delete(String id) {
		throw new DataSetException("An SQL data set is read only");
	}

	@Override
	public GenericBeanAttributes refresh(GenericBeanAttributes bean) {
		return bean;
	}

	/** One entry per result column in select order: key, name and database id = column label, type = column class. */
	@Override
	public Map<String, AttributeDefinition> getAttributesDefinition() {
		if (definitions != null)
			return definitions;
		Map<String, AttributeDefinition> map = new LinkedHashMap<String, AttributeDefinition>();
		try (PreparedStatement ps = getConnection().prepareStatement("select * from (" + sql + ") q where 1=0"); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData metaData = rs.getMetaData();
			for (int c = 1; c <= metaData.getColumnCount(); c++) {
				String label = metaData.getColumnLabel(c);
				Class<?> type;
				try {
					type = Class.forName(metaData.getColumnClassName(c));
				}
				catch (ClassNotFoundException e) {
					type = Object.class;
				}
				map.put(label, new AttributeDefinition(label, label, type == Clob.class ? String.class : type, label));
			}
		}
		catch (SQLException e) {
			throw new DataSetException(e.getMessage() + "\nSQL: " + sql, e);
		}
		definitions = map;
		return map;
	}

	/** The definition of a column, ignoring case. */
	@Override
	public AttributeDefinition getAttributeDefinition(String attribute) {
		for (Map.Entry<String, AttributeDefinition> entry : getAttributesDefinition().entrySet())
			if (entry.getKey().equalsIgnoreCase(attribute))
				return entry.getValue();
		return null;
	}
}
