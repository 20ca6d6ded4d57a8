/* Stand-in for the DIF framework, written from the ComQuest callers: an IoC module adds bindings to a binder. */
package pt.bratevex.utils.ioc.modules;

public interface IIoCModule {

	void configure(IoCBinder binder);
}
