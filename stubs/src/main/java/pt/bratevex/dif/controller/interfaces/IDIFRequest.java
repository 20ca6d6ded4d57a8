/* Stand-in for the DIF framework, written from the ComQuest callers: the request of a context (parameters stored lower-cased). */
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;

public interface IDIFRequest {

	RESTAction getRestAction();

	Object getParameter(String name);

	Map<String, Object> getParameters();

	void addParameter(String name, Object value);

	String getRestExtraParameter(int index);

	String getParameterRawValue(String name);

	Object getAttribute(String name);

	IDIFSession getSession();
}
