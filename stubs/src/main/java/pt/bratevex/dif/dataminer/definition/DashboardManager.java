/* Stand-in for the DIF framework, written from the ComQuest callers: named dashboards (areas of SQL indicators) kept per JVM. */
package pt.bratevex.dif.dataminer.definition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashboardManager {

	private static final Map<String, DashboardManager> DASHBOARDS = new ConcurrentHashMap<String, DashboardManager>();

	private final String id;
	private final List<Area> areas = new CopyOnWriteArrayList<Area>();

	private DashboardManager(String id) {
		this.id = id;
	}

	/** The dashboard with that id, created when missing. */
	public static DashboardManager getInstance(String id) {
		return DASHBOARDS.computeIfAbsent(id, DashboardManager::new);
	}

	public static boolean exists(String id) {
		return DASHBOARDS.containsKey(id);
	}

	public static void deleteDashboard(String id) {
		DASHBOARDS.remove(id);
	}

	public String getId() {
		return id;
	}

	public void addArea(Area area) {
		areas.add(area);
	}

	public List<Area> getAreas() {
		return areas;
	}
}
