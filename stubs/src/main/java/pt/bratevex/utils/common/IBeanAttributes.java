/* Stand-in for the DIF framework, written from the ComQuest callers: a bean whose attributes are read and written by (dotted) name. */
package pt.bratevex.utils.common;

public interface IBeanAttributes {

	/** The value at a dotted path ("survey.id"), null when absent. */
	Object getAttribute(String attributeName);

	default String getAttributeAsString(String attributeName) {
		return BeanInspector.valueToString(getAttribute(attributeName));
	}

	void setAttribute(String attributeName, Object attributeValue);

	void setAttributeFromString(String attributeName, String attributeValue);

	BeanDefinitions getDefinitions();
}
