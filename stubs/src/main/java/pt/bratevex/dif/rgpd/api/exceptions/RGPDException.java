/* Stand-in for the DIF framework, written from the ComQuest callers: a personal-data consent check failed. */
package pt.bratevex.dif.rgpd.api.exceptions;

public class RGPDException extends Exception {

	private static final long serialVersionUID = 1L;

	public RGPDException(String message) {
		super(message);
	}
}
