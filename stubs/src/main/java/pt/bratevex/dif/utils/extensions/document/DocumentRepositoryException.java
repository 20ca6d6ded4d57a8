/* Stand-in for the DIF framework, written from the ComQuest callers: failure reading or storing a repository document. */
package pt.bratevex.dif.utils.extensions.document;

public class DocumentRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
