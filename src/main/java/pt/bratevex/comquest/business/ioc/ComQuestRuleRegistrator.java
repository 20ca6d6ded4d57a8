/*
 * Registers the ComQuestRules class with the rules framework's class registry when the framework
 * asks for rule registrations.
 */
package pt.bratevex.comquest.business.ioc;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;

public class ComQuestRuleRegistrator implements IRulesRegistrator {

	public void registerRules(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(ComQuestRules.class);
	}
}
