/* Stand-in for the DIF framework, written from the ComQuest callers: the parameter errors of a running stage. */
package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.types.AbstractParameter;

public class ParameterErrors {

	private final Map<String, List<ParameterError>> errors = new LinkedHashMap<String, List<ParameterError>>();

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public void discardAllErrors() {
		errors.clear();
	}

	public void discardErrors(String parameterID) {
		errors.remove(parameterID.toLowerCase());
	}

	public void addParameterError(String parameterID, ParameterError error) {
		errors.computeIfAbsent(parameterID.toLowerCase(), k -> new ArrayList<ParameterError>()).add(error);
	}

	/** Parameter ID (lower case) to its errors. */
	public Map<String, List<ParameterError>> getErrors() {
		return errors;
	}

	/** Re-reads the parameter from the request, validates it again (a form's parameter only when that form is submitted) and returns its value. */
	public Object refreshParameter(IParameter<?> parameter, IStageInstance stage) {
		AbstractParameter<?> p = (AbstractParameter<?>) parameter;
		p.refresh(stage.getContext());
		discardErrors(p.getId());
		if (p.getFormLinked() == null || p.isFromForm(stage.getContext()))
			for (ParameterError error : p.validate())
				addParameterError(p.getId(), error);
		return p.getValue();
	}
}
