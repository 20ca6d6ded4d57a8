/* Stand-in for the DIF framework, written from the ComQuest callers: failure of a data set operation (unchecked, see the shared contracts). */
package pt.bratevex.dif.model.dataset;

public class DataSetException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataSetException(String message) {
		super(message);
	}

	public DataSetException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public DataSetException(String message, Throwable cause) {
		super(message, cause);
	}
}
