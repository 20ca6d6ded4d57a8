/* Stand-in for the DIF framework, written from the ComQuest callers: a rule or flow lacks what it needs to run. */
package pt.bratevex.dif.rules.exceptions;

public class MissingContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingContextException(String message) {
		super(message);
	}

	public MissingContextException(String message, Throwable cause) {
		super(message, cause);
	}
}
