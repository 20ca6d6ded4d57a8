/* Stand-in for the DIF framework, written from the ComQuest callers: configuration beans kept as properties files in the settings folder. */
package pt.bratevex.utils.config.impl;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ClassUtils;

import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * A bean annotated @ConfigID("A") @ConfigSectionID("B/C") is kept in &lt;settings&gt;/A/B/C.properties, one key per
 * property; the folder comes from the system property dif.settings.dir (default ./settings). A bean without
 * @ConfigID is kept under its class's simple name.
 */
public class ConfigurationsImpl implements IConfigurations {

	public <T> T readConfiguration(Class<T> configurationClass) {
		Properties stored = readConfiguration(configID(configurationClass), sectionID(configurationClass));
		try {
			T bean = configurationClass.getDeclaredConstructor().newInstance();
			for (PropertyDescriptor property : properties(configurationClass)) {
				ConfigDefault defaultValue = property.getReadMethod().getAnnotation(ConfigDefault.class);
				String value = stored.getProperty(property.getName(), defaultValue == null ? null : defaultValue.value());
				Object converted = value == null ? null : convert(value, property.getPropertyType());
				if (converted != null || !property.getPropertyType().isPrimitive())
					property.getWriteMethod().invoke(bean, converted);
			}
			return bean;
		}
		catch (ReflectiveOperationException | IntrospectionException e) {
			throw new IllegalStateException("Cannot read configuration " + configurationClass.getName(), e);
		}
	}

	public synchronized Properties readConfiguration(String configID, String sectionID) {
		Properties properties = new Properties();
		File file = file(configID, sectionID);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
			catch (IOException e) {
				throw new IllegalStateException("Cannot read configuration file " + file, e);
			}
		}
		return properties;
	}

	public synchronized void writeConfiguration(Object bean) throws ConfigurationException {
		Class<?> configurationClass = bean.getClass();
		File file = file(configID(configurationClass), sectionID(configurationClass));
		Properties properties = readConfiguration(configID(configurationClass), sectionID(configurationClass));
		try {
			for (PropertyDescriptor property : properties(configurationClass)) {
				Object value = property.getReadMethod().invoke(bean);
				if (value == null)
					properties.remove(property.getName());
				else
					properties.setProperty(property.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
			}
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				properties.store(out, configurationClass.getName());
			}
		}
		catch (ReflectiveOperationException | IntrospectionException | IOException e) {
			throw new ConfigurationException("Cannot write configuration " + configurationClass.getName() + " to " + file, e);
		}
	}

	private static String configID(Class<?> configurationClass) {
		ConfigID id = configurationClass.getAnnotation(ConfigID.class);
		return id == null ? configurationClass.getSimpleName() : id.value();
	}

	private static String sectionID(Class<?> configurationClass) {
		ConfigSectionID id = configurationClass.getAnnotation(ConfigSectionID.class);
		return id == null ? null : id.value();
	}

	private static File file(String configID, String sectionID) {
		String path = sectionID == null || sectionID.isEmpty() ? configID : configID + "/" + sectionID;
		return new File(System.getProperty("dif.settings.dir", "./settings"), path + ".properties");
	}

	/** Read/write properties of a simple type (string, number, boolean, character, enum) whose getter is not @ConfigIgnore. */
	private static List<PropertyDescriptor> properties(Class<?> configurationClass) throws IntrospectionException {
		List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor property : Introspector.getBeanInfo(configurationClass).getPropertyDescriptors()) {
			Class<?> type = property.getPropertyType();
			if (property.getReadMethod() != null && property.getWriteMethod() != null && !property.getReadMethod().isAnnotationPresent(ConfigIgnore.class)
					&& type != null && (type == String.class || type.isEnum() || ClassUtils.wrapperToPrimitive(type) != null || type.isPrimitive()))
				result.add(property);
		}
		return result;
	}

	/** The stored text as the property's type; blank gives null for all but strings. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String value, Class<?> type) {
		if (type == String.class)
			return value;
		if (value.trim().isEmpty())
			return null;
		if (type.isEnum())
			return Enum.valueOf((Class) type, value.trim());
		return ConvertUtils.convert(value.trim(), type);
	}
}
