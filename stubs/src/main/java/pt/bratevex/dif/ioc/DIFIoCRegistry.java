/* Stand-in for the DIF framework, written from the ComQuest callers: IoC registry over the bindings of every IIoCModule (ServiceLoader) plus the framework's own. */
package pt.bratevex.dif.ioc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.inject.Inject;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;
import pt.bratevex.utils.ioc.modules.IoCBinding;

public class DIFIoCRegistry {

	private static DIFIoCRegistry registry;

	private final List<IoCBinding<?>> bindings = new CopyOnWriteArrayList<IoCBinding<?>>();

	/** The registry; built on first use: framework bindings first, then every module ServiceLoader finds. */
	public static synchronized DIFIoCRegistry getRegistry() {
		if (registry == null) {
			registry = new DIFIoCRegistry();
			IoCBinder binder = new IoCBinder(registry.bindings);
			new DIFFrameworkModule().configure(binder);
			for (IIoCModule module : ServiceLoader.load(IIoCModule.class, DIFIoCRegistry.class.getClassLoader()))
				module.configure(binder);
		}
		return registry;
	}

	/** The id-less binding (the last one made, so modules may replace framework defaults); null when none. */
	public <T> T getImplementation(Class<T> contract) {
		IoCBinding<T> found = null;
		for (IoCBinding<T> b : bindingsOf(contract))
			if (b.getId() == null)
				found = b;
		return found == null ? null : instance(found);
	}

	/** The binding with that id; null when none. */
	public <T> T getImplementation(Class<T> contract, String id) {
		IoCBinding<T> found = null;
		for (IoCBinding<T> b : bindingsOf(contract))
			if (id != null && id.equals(b.getId()))
				found = b;
		return found == null ? null : instance(found);
	}

	public <T> List<T> getImplementations(Class<T> contract) {
		List<T> result = new ArrayList<T>();
		for (IoCBinding<T> b : bindingsOf(contract))
			result.add(instance(b));
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> List<Class<T>> getImplementationsClasses(Class<T> contract) {
		List<Class<T>> result = new ArrayList<Class<T>>();
		for (IoCBinding<T> b : bindingsOf(contract))
			result.add((Class<T>) b.getImplementation());
		return result;
	}

	/** Binding id (the class simple name when the binding has none) to instance. */
	public <T> Map<String, T> getImplementationsMap(Class<T> contract) {
		Map<String, T> result = new LinkedHashMap<String, T>();
		for (IoCBinding<T> b : bindingsOf(contract))
			result.put(b.getId() == null ? b.getImplementation().getSimpleName() : b.getId(), instance(b));
		return result;
	}

	/** Fills the com.google.inject.Inject fields of the object (whole class hierarchy) by field type. */
	public void injectMembers(Object target) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(Inject.class) && !Modifier.isStatic(f.getModifiers())) {
					try {
						f.setAccessible(true);
						f.set(target, getImplementation(f.getType()));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException("Cannot inject " + f, e);
					}
				}
	}

	@SuppressWarnings("unchecked")
	private <T> List<IoCBinding<T>> bindingsOf(Class<T> contract) {
		List<IoCBinding<T>> result = new ArrayList<IoCBinding<T>>();
		for (IoCBinding<?> b : bindings)
			if (b.getContract() == contract)
				result.add((IoCBinding<T>) b);
		return result;
	}

	private <T> T instance(IoCBinding<T> binding) {
		if (!binding.isSingleton())
			return create(binding);
		if (binding.getInstance() == null) {
			synchronized (binding) {
				if (binding.getInstance() == null)
					binding.setInstance(create(binding));
			}
		}
		return binding.getInstance();
	}

	private <T> T create(IoCBinding<T> binding) {
		try {
			Constructor<? extends T> ctor = binding.getImplementation().getDeclaredConstructor();
			ctor.setAccessible(true);
			T object = ctor.newInstance();
			injectMembers(object);
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + binding.getImplementation().getName() + " for "
					+ binding.getContract().getName(), e);
		}
	}
}
