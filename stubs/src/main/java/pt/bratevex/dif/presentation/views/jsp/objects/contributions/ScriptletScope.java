/* Stand-in for the DIF framework, written from the ComQuest callers: where an inline script runs (in the head, or once the page has loaded). */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public enum ScriptletScope {
	HEAD, ON_LOAD
}
