package pt.bratevex.comquest.model;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/** IoC module of the comquest model: binds its data service. */
public class ComQuestModelModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IComQuestService.class, ComQuestService.class).asSingleton();
	}
}
