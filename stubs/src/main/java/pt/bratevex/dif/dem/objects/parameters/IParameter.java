/* Stand-in for the DIF framework, written from the ComQuest callers: a stage parameter. */
package pt.bratevex.dif.dem.objects.parameters;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.constraints.IParameterConstraint;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.utils.config.ConfigurationException;

public interface IParameter<T> {

	String getId();

	String getFormLinked();

	void setFormLinked(String formName);

	String getValueAsString(IDIFContext context) throws ParameterException;

	boolean getValueAsBoolean(IDIFContext context);

	/** True when the request is a submit of the parameter's form. */
	boolean isFromForm(IDIFContext context);

	void setValueFromString(String value, IStageInstance stage) throws ParameterException, ConfigurationException;

	void setValue(T value, IStageInstance stage);

	Map<String, IParameterConstraint> getConstraints();

	void setReferencedInARuleFromAnotherParameter(boolean referenced);
}
