/* Stand-in for the DIF framework, written from the ComQuest callers: the parameters of a running stage. */
package pt.bratevex.dif.dem.objects.parameters;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.types.AbstractParameter;
import pt.bratevex.dif.exception.objects.ParameterException;

public class ParametersImpl implements IParameters {

	private final IStageInstance stage;
	private final StageParameters stageParameters = new StageParameters();

	public ParametersImpl(IStageInstance stage) {
		this.stage = stage;
	}

	@Override
	public StageParameters getStageParameters() {
		return stageParameters;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public IParameter<?> addStageParameter(Class<? extends IParameter> type, String id, ParameterScope scope, Object defaultValue, String constraints)
			throws ParameterException {
		AbstractParameter<?> parameter;
		try {
			parameter = (AbstractParameter<?>) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ParameterException("Cannot create parameter " + id + " of " + type.getName(), e, null);
		}
		parameter.initialize(id, scope, defaultValue == null ? null : defaultValue.toString(), constraints);
		stageParameters.add(parameter);
		parameter.refresh(stage.getContext());
		return parameter;
	}
}
