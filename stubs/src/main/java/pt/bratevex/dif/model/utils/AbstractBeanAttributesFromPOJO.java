/* Stand-in for the DIF framework, written from the ComQuest callers: IBeanAttributes over a POJO's getters and setters. */
package pt.bratevex.dif.model.utils;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

import pt.bratevex.utils.common.BeanDefinitions;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.IBeanAttributes;

public abstract class AbstractBeanAttributesFromPOJO implements IBeanAttributes {

	/** The class whose properties are the attributes (not a generated proxy subclass). */
	private Class<?> beanClass() {
		Class<?> type = getClass();
		while (type.getName().contains("$$") && type.getSuperclass() != null)
			type = type.getSuperclass();
		return type;
	}

	private PropertyDescriptor property(String name) {
		for (PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(beanClass()))
			if (property.getName().equals(name))
				return property;
		return null;
	}

	/** One attribute, no dotted path: the getter's value, null for unknown names. */
	protected Object getAttributeNoGraphNavigation(String attributeName) {
		PropertyDescriptor property = property(attributeName);
		if (property == null || property.getReadMethod() == null)
			return null;
		try {
			return property.getReadMethod().invoke(this);
		}
		catch (Exception e) {
			throw new IllegalStateException("Cannot read " + attributeName + " of " + beanClass().getSimpleName(), e);
		}
	}

	/** A dotted path ("survey.target.id") goes through nested beans; null when a step is null or unknown. */
	@Override
	public Object getAttribute(String attributeName) {
		if (attributeName == null)
			return null;
		int dot = attributeName.indexOf('.');
		if (dot < 0)
			return getAttributeNoGraphNavigation(attributeName);
		Object value = getAttributeNoGraphNavigation(attributeName.substring(0, dot));
		String rest = attributeName.substring(dot + 1);
		if (value instanceof IBeanAttributes)
			return ((IBeanAttributes) value).getAttribute(rest);
		try {
			return value == null ? null : PropertyUtils.getNestedProperty(value, rest);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets a property through its setter (unknown names are ignored). "relation.x" sets x on the related bean; for
	 * "relation.id" with no related bean one is created with that id (a reference), and a null id clears the relation.
	 */
	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
		int dot = attributeName.indexOf('.');
		PropertyDescriptor property = property(dot < 0 ? attributeName : attributeName.substring(0, dot));
		if (property == null || property.getWriteMethod() == null)
			return;
		try {
			if (dot < 0) {
				Object value = attributeValue instanceof String ? BeanInspector.stringToValue((String) attributeValue, property.getPropertyType()) : attributeValue;
				property.getWriteMethod().invoke(this, value);
				return;
			}
			String rest = attributeName.substring(dot + 1);
			Object related = property.getReadMethod() == null ? null : property.getReadMethod().invoke(this);
			boolean empty = attributeValue == null || attributeValue.toString().trim().isEmpty();
			if (rest.equals("id")) {
				// a relation is pointed elsewhere, not renumbered
				if (empty) {
					property.getWriteMethod().invoke(this, (Object) null);
					return;
				}
				related = property.getPropertyType().getDeclaredConstructor().newInstance();
				property.getWriteMethod().invoke(this, related);
			}
			if (related instanceof IBeanAttributes)
				((IBeanAttributes) related).setAttribute(rest, attributeValue);
			else if (related != null)
				PropertyUtils.setNestedProperty(related, rest, attributeValue);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Cannot set " + attributeName + " of " + beanClass().getSimpleName() + " to " + attributeValue, e);
		}
	}

	/** As setAttribute, the text converted to the property's type. */
	@Override
	public void setAttributeFromString(String attributeName, String attributeValue) {
		setAttribute(attributeName, attributeValue);
	}

	/** The bean's readable properties. */
	@Override
	public BeanDefinitions getDefinitions() {
		List<String> names = new ArrayList<String>();
		for (PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(beanClass()))
			if (property.getReadMethod() != null && !property.getName().equals("class") && !property.getName().equals("definitions"))
				names.add(property.getName());
		return new BeanDefinitions(names);
	}
}
