/* Stand-in for the DIF framework, written from the ComQuest callers: checked business exception with a chainable context. */
package pt.bratevex.dif.exception;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public class BusinessException extends DIFException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message, null);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	public BusinessException addToExceptionContext(String key, Object value) {
		putContext(key, value);
		return this;
	}

	public BusinessException addToExceptionContext(Map<String, ?> values) {
		putContext(values);
		return this;
	}

	public BusinessException addToExceptionContext(IDIFContext ctx) {
		putContext(ctx);
		return this;
	}
}
