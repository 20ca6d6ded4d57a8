/*
 * Wires the ComQuest module into the IoC container. It binds the rule and flow registrators under
 * fixed ids, then the integrator, profiles, profile filters and lists of values through the
 * annotation-driven helpers it inherits, and finally the model manager. Classes passed to the
 * helpers are keyed by their definition annotation ids rather than by the ids written here.
 */
package pt.bratevex.comquest.business.ioc;

import pt.bratevex.comquest.business.api.impl.ProfileFilterTargetListPersonAttributes;
import pt.bratevex.comquest.business.api.impl.ProfileFilterUserAttributes;
import pt.bratevex.comquest.business.api.impl.ProfileFilterUsersGroup;
import pt.bratevex.comquest.business.implementations.comquest.IntegratorComQuest;
import pt.bratevex.comquest.business.implementations.comquest.LOVGrade;
import pt.bratevex.comquest.business.implementations.comquest.LOVSatisfaction;
import pt.bratevex.comquest.business.implementations.comquest.LOVSex;
import pt.bratevex.comquest.business.implementations.comquest.LOVYesNo;
import pt.bratevex.comquest.business.implementations.comquest.ProfilePublic;
import pt.bratevex.comquest.business.implementations.comquest.ProfileTargetListPerson;
import pt.bratevex.comquest.business.implementations.comquest.ProfileUser;
import pt.bratevex.comquest.model.ComQuestModelManager;
import pt.bratevex.dif.controller.interfaces.IModelManager;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class ComQuestRulesModule extends AbstractComQuestModule {

	public ComQuestRulesModule() {
	}

	public void configure(IoCBinder binder) {
		// These fixed ids name the registrators. The rules framework reaches ComQuestRules and
		// ComQuestFlow through them.
		binder.bind(IRulesRegistrator.class, ComQuestRuleRegistrator.class).withId("ComQuestRules");

		binder.bind(IFlowRegistrator.class, ComQuestFlowRegistrator.class).withId("ComQuestFlows");

		// If any class passed to the helpers lacks its definition annotation, it is skipped with a
		// warning and the remaining bindings still run.
		this.bindIntegrator(binder, IntegratorComQuest.class);

		// Profiles are bound under the ids from their ProfileDefinition, for example "user" for
		// ProfileUser.
		this.bindProfile(binder, ProfilePublic.class);
		this.bindProfile(binder, ProfileUser.class);
		this.bindProfile(binder, ProfileTargetListPerson.class);

		this.bindProfileFilter(binder, ProfileFilterUsersGroup.class);
		this.bindProfileFilter(binder, ProfileFilterUserAttributes.class);
		this.bindProfileFilter(binder, ProfileFilterTargetListPersonAttributes.class);

		this.bindLOV(binder, LOVYesNo.class);
		this.bindLOV(binder, LOVSex.class);
		this.bindLOV(binder, LOVSatisfaction.class);
		this.bindLOV(binder, LOVGrade.class);

		// The model manager's id comes from its MODEL_ID constant, not from an annotation.
		binder.bind(IModelManager.class, ComQuestModelManager.class).withId(ComQuestModelManager.MODEL_ID);
	}
}
