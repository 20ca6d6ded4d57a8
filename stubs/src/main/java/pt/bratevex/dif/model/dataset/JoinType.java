/* Stand-in for the DIF framework, written from the ComQuest callers: join kind of a query join (NORMAL = inner). */
package pt.bratevex.dif.model.dataset;

public enum JoinType {
	NORMAL, LEFT_OUTER_JOIN
}
