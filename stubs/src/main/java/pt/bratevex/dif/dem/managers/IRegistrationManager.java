/* Stand-in for the DIF framework, written from the ComQuest callers: registration data of the installation. */
package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IStage;

public interface IRegistrationManager {

	/** The client (institution) name shown for a stage. */
	String getStageClientName(IStage stage);
}
