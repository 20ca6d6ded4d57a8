/* Stand-in for the DIF framework, written from the ComQuest callers: kinds of usage issues. */
package pt.bratevex.dif.dem.objects.issues;

public enum IssueType {
	ERROR, WARN
}
