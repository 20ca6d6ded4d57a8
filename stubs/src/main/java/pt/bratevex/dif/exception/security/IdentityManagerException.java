/* Stand-in for the DIF framework, written from the ComQuest callers: identity manager failure (checked). */
package pt.bratevex.dif.exception.security;

public class IdentityManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdentityManagerException(String message) {
		super(message);
	}
}
