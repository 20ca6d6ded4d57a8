/* Stand-in for the DIF framework, written from the ComQuest callers: a class or resource that was looked for is missing (checked). */
package pt.bratevex.utils.inspection.exception;

public class ResourceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
