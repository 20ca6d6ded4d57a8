/* Stand-in for the DIF framework, written from the ComQuest callers: the parameters of a stage by ID (case-insensitive). */
package pt.bratevex.dif.dem.objects.parameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.objects.parameters.types.AbstractParameter;

public class StageParameters {

	private final Map<String, AbstractParameter<?>> parameters = new LinkedHashMap<String, AbstractParameter<?>>();

	/** Null when absent. */
	public IParameter<?> getParameter(String id) {
		return id == null ? null : parameters.get(id.toLowerCase());
	}

	public void add(AbstractParameter<?> parameter) {
		parameters.put(parameter.getId().toLowerCase(), parameter);
	}

	public List<AbstractParameter<?>> getAll() {
		return new ArrayList<AbstractParameter<?>>(parameters.values());
	}
}
