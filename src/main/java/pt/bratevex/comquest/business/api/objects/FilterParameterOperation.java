/*
 * Lists the comparison kinds a filter parameter can apply when matching values.
 */
package pt.bratevex.comquest.business.api.objects;

public enum FilterParameterOperation {

	BETWEEN,
	EQUALS,
	GRATER_OR_EQUALS_THAN,
	GRATER_THAN,
	IN,
	IS_NOT_NULL,
	IS_NULL,
	LESSER_OR_EQUALS_THAN,
	LESSER_THAN,
	LIKE,
	NOT_BETWEEN, 
	NOT_EQUALS,
	NOT_IN,
	NOT_LIKE;
	
}
