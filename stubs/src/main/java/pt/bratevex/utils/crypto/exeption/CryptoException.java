/* Stand-in for the DIF framework, written from the ComQuest callers: a text cannot be encrypted or decrypted. */
package pt.bratevex.utils.crypto.exeption;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
