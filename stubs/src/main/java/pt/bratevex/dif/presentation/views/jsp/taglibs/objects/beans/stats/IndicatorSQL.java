/* Stand-in for the DIF framework, written from the ComQuest callers: a dashboard indicator computed by SQL on a database. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.stats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.bratevex.dif.dataminer.definition.ChartType;
import pt.bratevex.dif.dataminer.definition.Filter;
import pt.bratevex.dif.model.hibernate.HibernateUtil;

public class IndicatorSQL {

	private static final Pattern PLACEHOLDER = Pattern.compile(":(\\w+)");

	private final String id;
	private final String title;
	/** Name of the session factory whose database the SQL runs on. */
	private final String dataSource;
	private final String sql;
	private String description;
	private String descriptionTitle;
	private String yAxisTitle;
	private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();

	public IndicatorSQL(String id, String title, String dataSource, String sql) {
		this.id = id;
		this.title = title;
		this.dataSource = dataSource;
		this.sql = sql;
	}

	/** A series of the chart: the figures are shown as a table, so nothing keeps it. */
	public void addSeries(ChartType chartType, String name, String title, String valueColumn) {
	}

	public void addFilter(Filter filter) {
		filters.put(filter.getId(), filter);
	}

	/** The SQL with each ":filterId" replaced by its filter's condition for the given values (nothing when no value); the values to bind go to parameters. */
	public String getSQL(Map<String, String> filterValues, List<String> parameters) {
		Matcher m = PLACEHOLDER.matcher(sql);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			Filter filter = filters.get(m.group(1));
			String replacement = filter == null ? m.group()
					: filter.toSQL(filterValues == null ? null : filterValues.get(filter.getId()), parameters);
			m.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(result);
		return result.toString();
	}

	/** Runs the SQL on the data source's current session; one map (column label to value) per row. */
	@SuppressWarnings("deprecation")
	public List<Map<String, Object>> getData(Map<String, String> filterValues) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		List<String> parameters = new ArrayList<String>();
		Connection connection = HibernateUtil.getCurrentSession(dataSource).connection();
		try (PreparedStatement statement = connection.prepareStatement(getSQL(filterValues, parameters))) {
			for (int i = 0; i < parameters.size(); i++)
				statement.setString(i + 1, parameters.get(i));
			ResultSet rs = statement.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionTitle() {
		return descriptionTitle;
	}

	public void setDescriptionTitle(String descriptionTitle) {
		this.descriptionTitle = descriptionTitle;
	}

	public String getyAxisTitle() {
		return yAxisTitle;
	}

	public void setyAxisTitle(String yAxisTitle) {
		this.yAxisTitle = yAxisTitle;
	}

	/** The chart's legend: the figures are shown as a table, so nothing keeps it. */
	public void setLegend(boolean legend) {
	}
}
