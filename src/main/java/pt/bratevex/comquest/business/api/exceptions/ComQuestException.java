package pt.bratevex.comquest.business.api.exceptions;

/**
 * Root of all ComQuest exceptions. It is checked; callers that cannot declare it wrap it in a
 * RuntimeException.
 */
public class ComQuestException extends Exception {

	private static final long serialVersionUID = 3316285471804362514L;

	/**
	 * @param message the message, may be null
	 */
	public ComQuestException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause
	 */
	public ComQuestException(Throwable cause) {
		super(cause);
	}
}
