/*
 * Holds the name and email of a public responder and exposes them through string-keyed attribute
 * access. getAttributeDefinitions describes the same two keys that the getter and setter switch
 * on.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesFromPOJO;

public class PublicResponderBean extends AbstractBeanAttributesFromPOJO {

	public static final String EMAIL = "email";
	public static final String NAME = "name";

	private String email;
	private String name;

	public PublicResponderBean() {
		super();
	}

	public PublicResponderBean(String email, String name) {
		super();
		this.email = email;
		this.name = name;
	}

	public static Map<String, AttributeDefinition> getAttributeDefinitions() {

		Map<String, AttributeDefinition> attribsMap = new HashMap<String, AttributeDefinition>();

		// A new map is built on each call, keyed by the same strings as the EMAIL and NAME
		// constants.
		attribsMap.put("name", new AttributeDefinition("name", "name", String.class));
		attribsMap.put("email", new AttributeDefinition("email", "email", String.class));

		return attribsMap;
	}

	protected Object getAttributeNoGraphNavigation(String attributeName) {

		// Any name other than the two constants returns null.
		if (attributeName.equals(EMAIL)) {
			return this.email;
		}
		if (attributeName.equals(NAME)) {
			return this.name;
		}
		return null;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setAttribute(String attributeName, Object attributeValue) {

		// Any non-null value is stored through toString, so an Integer 5 becomes "5". Unknown
		// attribute names are silently ignored.
		String value = attributeValue == null ? null : attributeValue.toString();

		if (attributeName.equals(EMAIL)) {
			setEmail(value);
		} else if (attributeName.equals(NAME)) {
			setName(value);
		}

	}

	@Override
	public void setAttributeFromString(String attributeName, String attributeValue) {
		setAttribute(attributeName, attributeValue);
	}

}
