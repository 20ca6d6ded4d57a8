/* Stand-in for the DIF framework, written from the ComQuest callers: a constraint on a parameter value. */
package pt.bratevex.dif.dem.objects.parameters.constraints;

import pt.bratevex.dif.dem.objects.parameters.IParameter;

public interface IParameterConstraint {

	void configureConstraint(String configuration);

	void setParameter(IParameter<?> parameter);
}
