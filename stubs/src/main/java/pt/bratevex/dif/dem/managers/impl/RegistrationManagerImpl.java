/* Stand-in for the DIF framework, written from the ComQuest callers: client name from the setting dif.clientName. */
package pt.bratevex.dif.dem.managers.impl;

import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.startup.DIFStartupConfiguration;

public class RegistrationManagerImpl implements IRegistrationManager {

	@Override
	public String getStageClientName(IStage stage) {
		return DIFStartupConfiguration.getSetting("dif.clientName", "ComQuest");
	}
}
