/* Stand-in for the DIF framework, written from the ComQuest callers: sort direction. */
package pt.bratevex.dif.model.dataset;

public enum SortMode {
	ASCENDING, DESCENDING
}
