/*
 * Builds the shared survey dashboard: each contribution found in the IoC registry adds its
 * indicators, the "comquest" one first, and stored configurations are then loaded onto that
 * manager.
 */
package pt.bratevex.comquest.business.api.dashboard;

import java.util.Map;

import pt.bratevex.dif.dataminer.definition.DashboardManager;
import pt.bratevex.dif.dataminer.definition.IDashboardPersistence;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class DashboardCatalog {

	public static final String DASHBOARD_MANAGER_ID = "ComQuestSurveys";
	
	public static synchronized void registerDashboard() throws Exception{
		DashboardManager dashboard = DashboardManager.getInstance(DASHBOARD_MANAGER_ID);
		Map<String, IComQuestDashboardContribution> impls = DIFIoCRegistry.getRegistry().getImplementationsMap(IComQuestDashboardContribution.class);
		
		//Register default ComQuest indicators
		impls.get("comquest").registerIndicators(dashboard);
		
		// Skips the "comquest" key so the default indicators, already registered above, are not
		// added a second time.
		for (Map.Entry<String, IComQuestDashboardContribution> contrib : impls.entrySet()) {
			if (!contrib.getKey().equals("comquest"))
				contrib.getValue().registerIndicators(dashboard);
		}
		
		// Runs only after every contribution has registered its indicators on the same manager.
		IDashboardPersistence dashboardPersistence = (IDashboardPersistence)DIFIoCRegistry.getRegistry().getImplementation(IDashboardPersistence.class);
		dashboardPersistence.loadConfigurations( dashboard );
	} 
}
