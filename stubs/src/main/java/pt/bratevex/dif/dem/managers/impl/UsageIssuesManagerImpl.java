/* Stand-in for the DIF framework, written from the ComQuest callers: reports usage issues to the log. */
package pt.bratevex.dif.dem.managers.impl;

import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class UsageIssuesManagerImpl {

	private static final UsageIssuesManagerImpl INSTANCE = new UsageIssuesManagerImpl();

	public static UsageIssuesManagerImpl getInstance() {
		return INSTANCE;
	}

	public void addIssue(IssueType type, IssueScope scope, String location, String description, Object extra) {
		String text = type + " (" + scope + ") at " + location + ": " + description + (extra == null ? "" : " [" + extra + "]");
		if (type == IssueType.ERROR)
			DIFLogger.getLogger().error("Usage issue " + text);
		else
			DIFLogger.getLogger().warn("Usage issue " + text);
	}
}
