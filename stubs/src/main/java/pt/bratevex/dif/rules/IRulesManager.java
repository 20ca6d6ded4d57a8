/* Stand-in for the DIF framework, written from the ComQuest callers: gives the instance of a rule group class. */
package pt.bratevex.dif.rules;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

public interface IRulesManager {

	Object getRuleGroupInstance(Class<?> ruleGroupClass) throws MissingContextException, RuleGroupException;
}
