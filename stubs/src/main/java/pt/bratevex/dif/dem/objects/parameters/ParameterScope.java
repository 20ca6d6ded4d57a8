/* Stand-in for the DIF framework, written from the ComQuest callers: where a parameter value lives. */
package pt.bratevex.dif.dem.objects.parameters;

public enum ParameterScope {
	REQUEST, SESSION
}
