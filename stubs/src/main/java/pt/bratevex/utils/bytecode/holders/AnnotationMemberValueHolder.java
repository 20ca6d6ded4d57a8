/* Stand-in for the DIF framework, written from the ComQuest callers: the value of an annotation member. */
package pt.bratevex.utils.bytecode.holders;

public class AnnotationMemberValueHolder {

	private final Object value;

	public AnnotationMemberValueHolder(Object value) {
		this.value = value;
	}

	/** The raw value, without quotes. */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
