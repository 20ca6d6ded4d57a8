/* Stand-in for the DIF framework, written from the ComQuest callers: makes instances of abstract rule groups and flows and calls their methods with @Named arguments. */
package pt.bratevex.dif.rules.impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import pt.bratevex.utils.inspection.Named;

final class NamedCalls {

	private NamedCalls() {
	}

	/** A new instance of a concrete subclass generated with javassist; the handler gets the methods the filter picks. */
	static Object newInstance(Class<?> clazz, MethodFilter filter, MethodHandler handler) throws ReflectiveOperationException {
		ProxyFactory factory = new ProxyFactory();
		factory.setSuperclass(clazz);
		factory.setFilter(filter);
		return factory.create(new Class<?>[0], new Object[0], handler);
	}

	/** The arguments of a call keyed by their parameters' @Named values. */
	static Map<String, Object> namedArguments(Method method, Object[] args) {
		Map<String, Object> named = new HashMap<String, Object>();
		Parameter[] parameters = method.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			Named name = parameters[i].getAnnotation(Named.class);
			if (name != null)
				named.put(name.value(), args[i]);
		}
		return named;
	}

	/** How many of the method's @Named parameters the map holds (-1 when a parameter has no @Named). */
	static int matches(Method method, Map<String, Object> arguments) {
		int count = 0;
		for (Parameter parameter : method.getParameters()) {
			Named name = parameter.getAnnotation(Named.class);
			if (name == null)
				return -1;
			if (arguments.containsKey(name.value()))
				count++;
		}
		return count;
	}

	/** Calls the method feeding each parameter by its @Named value; missing ones get null or the primitive default. */
	static Object invoke(Object target, Method method, Map<String, Object> arguments) throws Throwable {
		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Named name = parameters[i].getAnnotation(Named.class);
			args[i] = name == null ? null : arguments.get(name.value());
			if (args[i] == null && parameters[i].getType().isPrimitive())
				args[i] = Array.get(Array.newInstance(parameters[i].getType(), 1), 0);
		}
		return call(target, method, args);
	}

	/** Reflective call that throws what the method threw. */
	static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			method.setAccessible(true);
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
