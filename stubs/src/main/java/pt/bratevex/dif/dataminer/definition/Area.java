/* Stand-in for the DIF framework, written from the ComQuest callers: a named group of dashboard indicators. */
package pt.bratevex.dif.dataminer.definition;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.cfg.Configuration;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.stats.IndicatorSQL;

public class Area {

	private final String id;
	private final String title;
	private final Map<String, IndicatorSQL> indicators = new LinkedHashMap<String, IndicatorSQL>();

	public Area(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** Not needed here: each indicator reaches the database through the session factory its data source names. */
	public void setDatabaseConfiguration(Configuration configuration) {
	}

	public void addIndicator(IndicatorSQL indicator) {
		indicators.put(indicator.getId(), indicator);
	}

	public Collection<IndicatorSQL> getIndicators() {
		return indicators.values();
	}
}
