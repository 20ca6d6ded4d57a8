/* Stand-in for the DIF framework, written from the ComQuest callers: failure reading or setting a stage parameter. */
package pt.bratevex.dif.exception.objects;

import pt.bratevex.dif.dem.objects.parameters.IParameter;

public class ParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParameterException(String message, Exception cause, IParameter<?> parameter) {
		super(parameter == null ? message : message + " (parameter " + parameter.getId() + ")", cause);
	}
}
