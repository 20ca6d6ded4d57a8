/* Stand-in for the DIF framework, written from the ComQuest callers: the framework's own IoC bindings. */
package pt.bratevex.dif.ioc;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.managers.impl.IdentityManagerImpl;
import pt.bratevex.dif.controller.security.managers.impl.SessionManagerImpl;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.dem.managers.impl.MessageManagerImpl;
import pt.bratevex.dif.dem.managers.impl.RegistrationManagerImpl;
import pt.bratevex.dif.dem.objects.parameters.constraints.IParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.constraints.ParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.rules.IParameterRule;
import pt.bratevex.dif.dem.objects.parameters.rules.ParameterRule;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.inspection.PackageScanner;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class DIFFrameworkModule implements IIoCModule {

	/** Framework services written in other parts of the stand-in: each is bound to the one concrete class implementing it. */
	static final String[] SCANNED_CONTRACTS = { "pt.bratevex.utils.config.IConfigurations",
			"pt.bratevex.dif.model.hibernate.IConstraintMessage", "pt.bratevex.dif.reporting.IDIFReport",
			"pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager", "pt.bratevex.dif.rules.IRulesManager",
			"pt.bratevex.dif.rules.IFlowManager", "pt.bratevex.dif.dataminer.definition.IDashboardPersistence" };

	static final String[] SCANNED_PACKAGES = { "pt.bratevex.dif", "pt.bratevex.utils", "pt.bratevex.log" };

	/** Project code inside the framework's packages. */
	static final String PROJECT_PACKAGE = "pt.bratevex.dif.dem.annotations.comquest.";

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IDEMManager.class, DEMManagerImpl.class).asSingleton();
		binder.bind(IMessageManager.class, MessageManagerImpl.class).asSingleton();
		binder.bind(IRegistrationManager.class, RegistrationManagerImpl.class).asSingleton();
		binder.bind(IIdentityManager.class, IdentityManagerImpl.class).asSingleton();
		binder.bind(ISessionManager.class, SessionManagerImpl.class).asSingleton();
		binder.bind(IParameterRule.class, ParameterRule.Dependent.class).withId("dependent");
		binder.bind(IParameterRule.class, ParameterRule.AtLeastOne.class).withId("atleastone");
		binder.bind(IParameterRule.class, ParameterRule.Exclusive.class).withId("exclusive");
		binder.bind(IParameterConstraint.class, ParameterConstraint.Regex.class).withId("regex");
		bindScanned(binder);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void bindScanned(IoCBinder binder) {
		ClassLoader loader = DIFFrameworkModule.class.getClassLoader();
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String pkg : SCANNED_PACKAGES)
			for (Class<?> c : PackageScanner.getClasses(pkg, loader))
				if (!c.getName().startsWith(PROJECT_PACKAGE) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers()))
					classes.add(c);
		for (String name : SCANNED_CONTRACTS) {
			Class contract;
			try {
				contract = Class.forName(name, false, loader);
			} catch (ClassNotFoundException e) {
				DIFLogger.getLogger().warn("IoC: no contract " + name);
				continue;
			}
			Class impl = null;
			for (Class<?> c : classes)
				if (contract.isAssignableFrom(c) && hasNoArgConstructor(c)) {
					if (impl != null)
						DIFLogger.getLogger().warn("IoC: " + name + " has several implementations, using " + impl.getName());
					else
						impl = c;
				}
			if (impl == null)
				DIFLogger.getLogger().warn("IoC: no implementation of " + name);
			else if (name.equals("pt.bratevex.dif.reporting.IDIFReport"))
				// a report holds its format, template and parameters: each caller gets its own
				binder.bind(contract, impl);
			else
				binder.bind(contract, impl).asSingleton();
		}
	}

	private static boolean hasNoArgConstructor(Class<?> c) {
		try {
			c.getDeclaredConstructor();
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
