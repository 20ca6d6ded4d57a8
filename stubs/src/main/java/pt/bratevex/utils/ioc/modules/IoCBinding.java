/* Stand-in for the DIF framework, written from the ComQuest callers: one binding (contract, class, id, singleton). */
package pt.bratevex.utils.ioc.modules;

public class IoCBinding<T> {

	private final Class<T> contract;
	private final Class<? extends T> implementation;
	private String id;
	private boolean singleton;
	private volatile T instance;

	IoCBinding(Class<T> contract, Class<? extends T> implementation) {
		this.contract = contract;
		this.implementation = implementation;
	}

	public IoCBinding<T> withId(String id) {
		this.id = id;
		return this;
	}

	public IoCBinding<T> asSingleton() {
		this.singleton = true;
		return this;
	}

	public Class<T> getContract() {
		return contract;
	}

	public Class<? extends T> getImplementation() {
		return implementation;
	}

	public String getId() {
		return id;
	}

	public boolean isSingleton() {
		return singleton;
	}

	public T getInstance() {
		return instance;
	}

	public void setInstance(T instance) {
		this.instance = instance;
	}
}
