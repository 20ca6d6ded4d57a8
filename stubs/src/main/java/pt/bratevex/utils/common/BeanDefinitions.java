/* Stand-in for the DIF framework, written from the ComQuest callers: the attribute names of an IBeanAttributes. */
package pt.bratevex.utils.common;

import java.util.Collection;

public class BeanDefinitions {

	private final Collection<String> attributeIDs;

	public BeanDefinitions(Collection<String> attributeIDs) {
		this.attributeIDs = attributeIDs;
	}

	public Collection<String> getAttributeIDs() {
		return attributeIDs;
	}
}
