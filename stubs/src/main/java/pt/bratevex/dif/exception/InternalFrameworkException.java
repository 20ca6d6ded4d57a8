/* Stand-in for the DIF framework, written from the ComQuest callers: internal framework failure (checked). */
package pt.bratevex.dif.exception;

public class InternalFrameworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public InternalFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
