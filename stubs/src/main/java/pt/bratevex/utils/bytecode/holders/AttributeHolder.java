/* Stand-in for the DIF framework, written from the ComQuest callers: a field of the class being enhanced. */
package pt.bratevex.utils.bytecode.holders;

public class AttributeHolder {

	private final String name;
	private final ClassHolder parentClass;

	public AttributeHolder(String name, ClassHolder parentClass) {
		this.name = name;
		this.parentClass = parentClass;
	}

	public String getName() {
		return name;
	}

	/** The class being enhanced (not necessarily the one declaring the field). */
	public ClassHolder getParentClass() {
		return parentClass;
	}
}
