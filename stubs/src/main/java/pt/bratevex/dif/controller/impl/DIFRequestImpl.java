/* Stand-in for the DIF framework, written from the ComQuest callers: a request; parameter names are kept lower-cased. */
package pt.bratevex.dif.controller.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.RESTAction;

public class DIFRequestImpl implements IDIFRequest {

	private final IDIFSession session;
	private final RESTAction restAction;
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private final Map<String, String> rawValues = new HashMap<String, String>();
	private final List<String> restExtraParameters = new ArrayList<String>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public DIFRequestImpl(IDIFSession session, RESTAction restAction) {
		this.session = session;
		this.restAction = restAction == null ? RESTAction.GET : restAction;
	}

	@Override
	public RESTAction getRestAction() {
		return restAction;
	}

	@Override
	public Object getParameter(String name) {
		return name == null ? null : parameters.get(name.toLowerCase());
	}

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public void addParameter(String name, Object value) {
		parameters.put(name.toLowerCase(), value);
	}

	/** A parameter as the client sent it. */
	public void addRawParameter(String name, String value) {
		rawValues.put(name.toLowerCase(), value);
		addParameter(name, value);
	}

	@Override
	public String getParameterRawValue(String name) {
		String raw = name == null ? null : rawValues.get(name.toLowerCase());
		if (raw == null) {
			Object value = getParameter(name);
			return value == null ? null : value.toString();
		}
		return raw;
	}

	/** Extra path segments of a REST-style URL; index 0 is the stage. */
	public List<String> getRestExtraParameters() {
		return restExtraParameters;
	}

	@Override
	public String getRestExtraParameter(int index) {
		return index < restExtraParameters.size() ? restExtraParameters.get(index) : null;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public IDIFSession getSession() {
		return session;
	}
}
