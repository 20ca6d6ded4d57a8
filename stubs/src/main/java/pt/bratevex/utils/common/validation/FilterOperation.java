/* Stand-in for the DIF framework, written from the ComQuest callers: the comparison operations of a filter. */
package pt.bratevex.utils.common.validation;

public enum FilterOperation {
	BETWEEN, EQUALS, GRATER_OR_EQUALS_THAN, GRATER_THAN, IN, IS_NOT_NULL, IS_NULL, LESSER_OR_EQUALS_THAN, LESSER_THAN, LIKE, NOT_BETWEEN, NOT_EQUALS, NOT_IN, NOT_LIKE
}
