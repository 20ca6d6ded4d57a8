/* Stand-in for the DIF framework, written from the ComQuest callers: a class could not be generated (checked). */
package pt.bratevex.utils.bytecode.exceptions;

public class CodeGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodeGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
