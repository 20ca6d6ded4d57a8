/* Stand-in for the DIF framework, written from the ComQuest callers: loads saved settings into a dashboard. */
package pt.bratevex.dif.dataminer.definition;

public interface IDashboardPersistence {

	void loadConfigurations(DashboardManager dashboardManager);
}
