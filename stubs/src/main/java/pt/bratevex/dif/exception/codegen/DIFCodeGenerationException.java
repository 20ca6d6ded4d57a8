/* Stand-in for the DIF framework, written from the ComQuest callers: failure while generating a class. */
package pt.bratevex.dif.exception.codegen;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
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

	public DIFCodeGenerationException addToExceptionContext(Map<String, ?> values) {
		putContext(values);
		return this;
	}

	public DIFCodeGenerationException addToExceptionContext(IDIFContext ctx) {
		putContext(ctx);
		return this;
	}
}
