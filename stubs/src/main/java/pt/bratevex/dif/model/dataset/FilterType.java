/* Stand-in for the DIF framework, written from the ComQuest callers: the comparison of a data set filter (SQL = raw SQL restriction). */
package pt.bratevex.dif.model.dataset;

public enum FilterType {
	EQUALS, NOT_EQUALS, LIKE, NOT_LIKE, IN, NOT_IN, IS_NULL, IS_NOT_NULL, BETWEEN, NOT_BETWEEN, GRATER_THAN, GRATER_OR_EQUALS_THAN, LESSER_THAN,
	LESSER_OR_EQUALS_THAN, SQL
}
