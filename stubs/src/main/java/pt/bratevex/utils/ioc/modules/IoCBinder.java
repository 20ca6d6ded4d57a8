/* Stand-in for the DIF framework, written from the ComQuest callers: records the bindings a module makes. */
package pt.bratevex.utils.ioc.modules;

import java.util.List;

public class IoCBinder {

	private final List<IoCBinding<?>> bindings;

	public IoCBinder(List<IoCBinding<?>> bindings) {
		this.bindings = bindings;
	}

	public <T> IoCBinding<T> bind(Class<T> contract, Class<? extends T> implementation) {
		IoCBinding<T> binding = new IoCBinding<T>(contract, implementation);
		bindings.add(binding);
		return binding;
	}
}
