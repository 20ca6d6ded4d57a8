/* Stand-in for the DIF framework, written from the ComQuest callers: when a usage issue was found. */
package pt.bratevex.dif.dem.objects.issues;

public enum IssueScope {
	STARTUP, RUNTIME
}
