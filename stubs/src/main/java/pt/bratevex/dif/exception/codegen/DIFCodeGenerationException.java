/* Stand-in for the DIF framework, written from the ComQuest callers: failure while generating a class. */
package pt.bratevex.dif.exception.codegen;

import pt.bratevex.dif.exception.DIFException;

public class DIFCodeGenerationException extends DIFException {

	private static final long serialVersionUID = 1L;

	public DIFCodeGenerationException(Exception cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public DIFCodeGenerationException addToExceptionContext(String key, Object value) {
		putContext(key, value);
		return this;
	}
}
