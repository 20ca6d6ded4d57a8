/* Stand-in for the DIF framework, written from the ComQuest callers: the rules "dependent", "atleastone" and "exclusive". */
package pt.bratevex.dif.dem.objects.parameters.rules;

import java.util.Arrays;
import java.util.List;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.types.AbstractParameter;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;

public abstract class ParameterRule implements IParameterRule {

	/** Targets are hidden (not validated) unless the parameter has the value. */
	public static class Dependent extends ParameterRule {
		@Override
		public void validate(IStageInstance stage) {
			if (!matches(stage))
				for (String target : targets)
					stage.getParameterErrors().discardErrors(target);
		}
	}

	/** At least one of the parameter and its targets must be filled. */
	public static class AtLeastOne extends ParameterRule {
		@Override
		public void validate(IStageInstance stage) {
			boolean filled = isFilled(stage, parameterID);
			for (String target : targets)
				filled |= isFilled(stage, target);
			if (!filled)
				stage.getParameterErrors().addParameterError(parameterID, new ParameterError("At least one must be filled", ParameterErrorType.OTHER));
		}
	}

	/** When the parameter has the value, its targets must stay empty. */
	public static class Exclusive extends ParameterRule {
		@Override
		public void validate(IStageInstance stage) {
			if (matches(stage))
				for (String target : targets)
					if (isFilled(stage, target))
						stage.getParameterErrors().addParameterError(target, new ParameterError("Excludes " + parameterID, ParameterErrorType.OTHER));
		}
	}

	protected String parameterID;
	protected List<String> targets;
	protected String value;

	@Override
	public void init(String parameterID, String targetIDs, ParameterRuleAction action, String value, String a, String b) {
		this.parameterID = parameterID;
		this.targets = Arrays.asList(targetIDs == null ? new String[0] : targetIDs.split(","));
		this.value = value == null || value.trim().isEmpty() ? null : value;
	}

	protected static boolean isFilled(IStageInstance stage, String id) {
		AbstractParameter<?> p = (AbstractParameter<?>) stage.getParameters().getStageParameters().getParameter(id);
		String v = p == null ? null : p.getValueAsString(stage.getContext());
		return v != null && !v.trim().isEmpty() && !"false".equals(v);
	}

	/** The parameter is filled and, when the rule names values (comma list), has one of them. */
	protected boolean matches(IStageInstance stage) {
		if (!isFilled(stage, parameterID))
			return false;
		AbstractParameter<?> p = (AbstractParameter<?>) stage.getParameters().getStageParameters().getParameter(parameterID);
		String v = p.getValueAsString(stage.getContext());
		return value == null || "true".equals(v) || Arrays.asList(value.split(",")).contains(v.trim());
	}
}
