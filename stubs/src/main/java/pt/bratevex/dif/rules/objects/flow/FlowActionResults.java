/* Stand-in for the DIF framework, written from the ComQuest callers: outcome of a flow action. */
package pt.bratevex.dif.rules.objects.flow;

public enum FlowActionResults {
	SUCCESS, FAILED
}
