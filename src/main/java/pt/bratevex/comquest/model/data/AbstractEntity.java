/*
 * Subclasses inherit the id mapping through @MappedSuperclass and become entities of their own
 * tables. Attribute access uses JavaBeans introspection. setAttribute finds the property by name,
 * skips names it cannot place, turns input into the property's type through convert, and calls the
 * setter. Reading calls the getter the same way. equals and hashCode both rest on the id, so they
 * agree once it is set.
 */
package pt.bratevex.comquest.model.data;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.proxy.HibernateProxyHelper;

import pt.bratevex.dif.model.utils.AbstractBeanAttributesFromPOJO;
import pt.bratevex.utils.common.DateUtils;

/** Base of the entities: the generated id, equality by id, and attributes read and written by property name. */
@MappedSuperclass
public abstract class AbstractEntity extends AbstractBeanAttributesFromPOJO implements Serializable {

	/** Column definition of long texts. */
	static final String TEXT = "varchar(1000000)";

	/**
	 * Texts count as true after trimming and lowercasing, so " Yes " gives true. Any other text,
	 * and null, gives false, so boolean properties never receive null through convert.
	 */
	private static final Set<String> TRUE = Set.of("true", "y", "yes", "on", "1");

	private Long id;

	/**
	 * JPA annotations sit on the getters here, which selects property access; subclasses annotate
	 * their getters too, as Account does for country.
	 */
	@Id
	@GeneratedValue(generator = "tableSequence")
	@GenericGenerator(name = "tableSequence", strategy = "pt.bratevex.comquest.model.data.TableSequenceGenerator")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/** A reference to the row with that id (a relation set by id), or null. */
	static <T extends AbstractEntity> T reference(Class<T> type, Long id) {
		if (id == null)
			return null;
		try {
			// This needs a no-argument constructor. The instance carries only the id, and every
			// other field stays unset.
			T entity = type.getDeclaredConstructor().newInstance();
			entity.setId(id);
			return entity;
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private PropertyDescriptor property(String name) {
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(getClass()).getPropertyDescriptors())
				if (property.getName().equals(name))
					return property;
			return null;
		}
		catch (IntrospectionException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value of a property; null for unknown names. */
	protected Object getAttributeNoGraphNavigation(String name) {
		PropertyDescriptor property = property(name);
		try {
			return property == null || property.getReadMethod() == null ? null : property.getReadMethod().invoke(this);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot read " + name + " of " + this, e);
		}
	}

	/** Sets a property, converting strings to its type; "rel.id" sets a relation by id. Other names are ignored. */
	@Override
	public void setAttribute(String name, Object value) {
		// For example, "account.id" gives propertyName "account" with relationId true, while
		// "account.name" keeps its dot, finds no property and is ignored.
		boolean relationId = name.endsWith(".id");
		String propertyName = relationId ? name.substring(0, name.length() - 3) : name;
		PropertyDescriptor property = propertyName.indexOf('.') < 0 ? property(propertyName) : null;
		if (property == null || property.getWriteMethod() == null)
			return;
		Class<?> type = property.getPropertyType();
		// && binds before ||. An id is refused unless the property is an entity, and a collection
		// property takes only a ready collection, never a converted text.
		if (relationId && !AbstractEntity.class.isAssignableFrom(type) || !type.isInstance(value) && Collection.class.isAssignableFrom(type))
			return;
		try {
			// A value already of the property's type is written unchanged. Anything else goes
			// through its text, so Integer 5 given to a Long property becomes "5" and then 5L.
			property.getWriteMethod().invoke(this, type.isInstance(value) ? value : convert(value == null ? null : value.toString(), type));
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Cannot set " + name + " of " + this + " to " + value, e);
		}
	}

	@Override
	public void setAttributeFromString(String name, String value) {
		setAttribute(name, value);
	}

	@SuppressWarnings("unchecked")
	private static Object convert(String value, Class<?> type) throws ParseException {
		if (type == boolean.class || type == Boolean.class)
			return value != null && TRUE.contains(value.trim().toLowerCase());
		if (type == String.class)
			return value;
		if (value == null || value.isBlank())
			return null;
		// longValueExact turns "2.0" into 2 but throws for "1.5" or for a value beyond the long
		// range.
		if (type == Long.class)
			return new BigDecimal(value.trim()).longValueExact();
		if (type == BigDecimal.class)
			return new BigDecimal(value.trim());
		if (type == Character.class)
			return value.charAt(0);
		if (type == Date.class)
			return DateUtils.stringToSimpleDate(value.trim());
		if (AbstractEntity.class.isAssignableFrom(type))
			return reference((Class<AbstractEntity>) type, Long.valueOf(value.trim()));
		throw new IllegalArgumentException("No conversion to " + type.getName());
	}

	/** Same class and id (proxies included); identity while the id is not set. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (getId() == null || !(o instanceof AbstractEntity))
			return false;
		return getId().equals(((AbstractEntity) o).getId())
				&& HibernateProxyHelper.getClassWithoutInitializingProxy(this) == HibernateProxyHelper.getClassWithoutInitializingProxy(o);
	}

	@Override
	public int hashCode() {
		// This follows equals, so equal entities share the id's hash. Changing the id of an entity
		// held in a hash set moves its hash.
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + getId() + "]";
	}
}
