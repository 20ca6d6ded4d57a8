/* Stand-in for the DIF framework, written from the ComQuest callers: what a running tag offers: the page contributions. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces;

import pt.bratevex.dif.presentation.views.jsp.objects.contributions.DocumentContributions;

public interface ITagExecutionContext {

	DocumentContributions getContributions();
}
