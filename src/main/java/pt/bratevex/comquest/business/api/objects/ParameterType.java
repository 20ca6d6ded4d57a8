package pt.bratevex.comquest.business.api.objects;

/**
 * Type for a parameter
 */
public enum ParameterType {

	BOOLEAN,
	LOV,
	NUMBER,
	STRING
}
