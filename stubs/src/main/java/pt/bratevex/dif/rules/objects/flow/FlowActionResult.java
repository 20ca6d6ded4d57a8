/* Stand-in for the DIF framework, written from the ComQuest callers: result of a flow action: outcome, value and the exception of a failure. */
package pt.bratevex.dif.rules.objects.flow;

public class FlowActionResult<T> {

	private final FlowActionResults result;
	private final T value;
	private final Exception exception;

	public FlowActionResult(FlowActionResults result, T value) {
		this(result, value, null);
	}

	public FlowActionResult(FlowActionResults result, T value, Exception exception) {
		this.result = result;
		this.value = value;
		this.exception = exception;
	}

	public FlowActionResults getResult() {
		return result;
	}

	public T getValue() {
		return value;
	}

	public Exception getException() {
		return exception;
	}
}
