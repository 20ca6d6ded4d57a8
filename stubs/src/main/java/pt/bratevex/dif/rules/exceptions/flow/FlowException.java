/* Stand-in for the DIF framework, written from the ComQuest callers: a flow cannot be found or made, or refused an action. */
package pt.bratevex.dif.rules.exceptions.flow;

public class FlowException extends Exception {

	private static final long serialVersionUID = 1L;

	public FlowException(String message) {
		super(message);
	}

	public FlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
