/*
 * Contract by which modules add their indicators to the shared survey dashboard manager.
 */
package pt.bratevex.comquest.business.api.dashboard;

import pt.bratevex.dif.dataminer.definition.DashboardManager;

public interface IComQuestDashboardContribution {
	
	public void registerIndicators(DashboardManager dashboardManager) throws Exception;
	
}
