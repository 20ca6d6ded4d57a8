/* Stand-in for the DIF framework, written from the ComQuest callers: how the filters of a filter set combine. */
package pt.bratevex.dif.model.dataset;

public enum ConditionOperator {
	AND, OR
}
