/* Stand-in for the DIF framework, written from the ComQuest callers: the registered entities. */
package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.interfaces.IStage;

public interface IDEMManager {

	/** Case-insensitive; null when absent. */
	IStage getStage(String stageID);

	IApplication getApplication(String applicationID);
}
