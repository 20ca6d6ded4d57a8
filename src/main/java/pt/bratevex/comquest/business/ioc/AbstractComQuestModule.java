/*
 * Helpers for IoC modules that register ComQuest extension classes. Each helper reads the class's
 * definition annotation and binds the class under its interface, using the annotation's id as the
 * lookup key. A class without the annotation gets a logged warning and is left unbound, so it
 * never reaches the registry, while the calling configure method carries on.
 */
package pt.bratevex.comquest.business.ioc;

import pt.bratevex.comquest.business.api.annotations.FilterDefinition;
import pt.bratevex.comquest.business.api.annotations.GeneratorDefinition;
import pt.bratevex.comquest.business.api.annotations.IntegratorDefinition;
import pt.bratevex.comquest.business.api.annotations.LOVDefinition;
import pt.bratevex.comquest.business.api.annotations.ProfileDefinition;
import pt.bratevex.comquest.business.api.interfaces.IIntegrator;
import pt.bratevex.comquest.business.api.interfaces.ILOV;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public abstract class AbstractComQuestModule implements IIoCModule {

	protected void bindIntegrator(IoCBinder binder, Class<? extends IIntegrator> integratorClass) {

		IntegratorDefinition def = integratorClass.getAnnotation(IntegratorDefinition.class);

		// A missing annotation throws nothing. The warning is the only trace that this integrator
		// was never registered.
		if (def == null) {
			DIFLogger.getLogger()
					.warn("The class " + integratorClass.getName() + " must be annotated with " + IntegratorDefinition.class.getSimpleName());
		} else {
			// The annotation id is the lookup key, so two integrators that declare the same id
			// collide under IIntegrator.
			binder.bind(IIntegrator.class, integratorClass).withId(def.id());
		}
	}

	protected void bindLOV(IoCBinder binder, Class<? extends ILOV> lovClass) {

		LOVDefinition def = lovClass.getAnnotation(LOVDefinition.class);

		if (def == null) {
			DIFLogger.getLogger().warn("The class " + lovClass.getName() + " must be annotated with " + LOVDefinition.class.getSimpleName());
		} else {
			binder.bind(ILOV.class, lovClass).withId(def.id());
		}
	}

	/**
	 * With ProfileUser, the "user" id from its ProfileDefinition becomes the IProfile binding id.
	 */
	protected void bindProfile(IoCBinder binder, Class<? extends IProfile<?>> profileClass) {

		ProfileDefinition def = profileClass.getAnnotation(ProfileDefinition.class);

		if (def == null) {
			DIFLogger.getLogger()
					.warn("The class " + profileClass.getName() + " must be annotated with " + ProfileDefinition.class.getSimpleName());
		} else {
			binder.bind(IProfile.class, profileClass).withId(def.id());
		}
	}

	protected void bindProfileFilter(IoCBinder binder, Class<? extends IProfileFilter> profileFilterClass) {

		FilterDefinition def = profileFilterClass.getAnnotation(FilterDefinition.class);

		if (def == null) {
			DIFLogger.getLogger()
					.warn("The class " + profileFilterClass.getName() + " must be annotated with " + FilterDefinition.class.getSimpleName());
		} else {
			binder.bind(IProfileFilter.class, profileFilterClass).withId(def.id());
		}
	}

	/**
	 * The wildcard type parameters let generator classes of any generic shape be passed in.
	 */
	protected void bindProfileGenerator(IoCBinder binder, Class<? extends IProfileGenerator<?, ?, ?>> profileGeneratorClass) {

		GeneratorDefinition def = profileGeneratorClass.getAnnotation(GeneratorDefinition.class);

		if (def == null) {
			DIFLogger.getLogger()
					.warn("The class " + profileGeneratorClass.getName() + " must be annotated with " + GeneratorDefinition.class.getSimpleName());
		} else {
			binder.bind(IProfileGenerator.class, profileGeneratorClass).withId(def.id());
		}
	}
}
