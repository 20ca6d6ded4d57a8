/*
 * Registers the ComQuestFlow class with the rules framework's class registry when the framework
 * asks for flow registrations.
 */
package pt.bratevex.comquest.business.ioc;

import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;

public class ComQuestFlowRegistrator implements IFlowRegistrator {

	public void registerFlow(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(ComQuestFlow.class);
	}

}
