/* Stand-in for the DIF framework, written from the ComQuest callers: kinds of parameter errors. */
package pt.bratevex.dif.dem.objects.parameters.errors;

public enum ParameterErrorType {
	MISSING, CONSTRAINT, OTHER
}
