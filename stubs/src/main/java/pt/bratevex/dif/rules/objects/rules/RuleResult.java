/* Stand-in for the DIF framework, written from the ComQuest callers: result of a rule with its success flag. */
package pt.bratevex.dif.rules.objects.rules;

public class RuleResult<T> {

	private final boolean success;
	private final T result;

	public RuleResult(boolean success, T result) {
		this.success = success;
		this.result = result;
	}

	public boolean isSuccess() {
		return success;
	}

	public T getResult() {
		return result;
	}
}
