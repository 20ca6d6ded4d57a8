/* Stand-in for the DIF framework, written from the ComQuest callers: a rule between a parameter and other parameters. */
package pt.bratevex.dif.dem.objects.parameters.rules;

import pt.bratevex.dif.dem.interfaces.IStageInstance;

public interface IParameterRule {

	void init(String parameterID, String targetIDs, ParameterRuleAction action, String value, String a, String b);

	/** Applies the rule to a submitted form: adds or discards errors of its parameters. */
	void validate(IStageInstance stage);
}
