/* Stand-in for the DIF framework, written from the ComQuest callers: what a parameter rule does to its targets. */
package pt.bratevex.dif.dem.objects.parameters.rules;

public enum ParameterRuleAction {
	HIDE
}
