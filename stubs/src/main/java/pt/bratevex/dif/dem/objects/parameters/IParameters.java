/* Stand-in for the DIF framework, written from the ComQuest callers: the parameters of a running stage. */
package pt.bratevex.dif.dem.objects.parameters;

import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.utils.config.ConfigurationException;

public interface IParameters {

	StageParameters getStageParameters();

	/** Creates a parameter that reads its value from the current request. */
	@SuppressWarnings("rawtypes")
	IParameter<?> addStageParameter(Class<? extends IParameter> type, String id, ParameterScope scope, Object defaultValue, String constraints)
			throws ParameterException, ConfigurationException;
}
