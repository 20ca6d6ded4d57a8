/* Stand-in for the DIF framework, written from the ComQuest callers: outcome of a REST action (insert, update, delete, get) with its record. */
package pt.bratevex.dif.presentation.restfull;

public class RESTfullResponse<T> {

	private final boolean success;
	private final T data;

	public RESTfullResponse(boolean success, T data) {
		this.success = success;
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public boolean getSuccess() {
		return success;
	}
}
