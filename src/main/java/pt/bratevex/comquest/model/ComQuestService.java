/*
 * Every getter builds a new HibernateDataSet from an entity class and the name "comquest".
 * ComQuestFactory registers its session factory with HibernateUtil under that same name when it
 * first builds the factory. The class has no fields, so the single instance that
 * ComQuestModelModule binds can be shared by any number of callers. An entity reaches the database
 * only if ComQuestFactory.findEntities maps it, and that method takes only @Entity classes placed
 * directly in model.data. Adding a getter here does not add a class to the mapping. The getters
 * follow the alphabetical order of IComQuestService.
 */
package pt.bratevex.comquest.model;

import pt.bratevex.comquest.model.data.*;
import pt.bratevex.dif.model.dataset.HibernateDataSet;

/** Hands out a Hibernate data set per entity, run in the comquest session factory. */
public class ComQuestService implements IComQuestService {

	@Override
	public HibernateDataSet<Account> getAccountDataSet() {
		// Nothing is cached: two calls give two distinct data set objects, both naming the same
		// session factory, so a caller that wants one data set across several steps must keep the
		// object itself.
		return new HibernateDataSet<Account>(Account.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<AccountIntegrator> getAccountIntegratorDataSet() {
		// AccountIntegrator rows come from comquest.account_integrator, each tied to an account by
		// a lazily loaded relation.
		return new HibernateDataSet<AccountIntegrator>(AccountIntegrator.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<AccountProfile> getAccountProfileDataSet() {
		return new HibernateDataSet<AccountProfile>(AccountProfile.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<AccountUser> getAccountUserDataSet() {
		return new HibernateDataSet<AccountUser>(AccountUser.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<Answer> getAnswerDataSet() {
		return new HibernateDataSet<Answer>(Answer.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<Country> getCountryDataSet() {
		// Country is the type of Account's lazy country relation, so these rows are what
		// setAttribute("country.id", ...) points an account at.
		return new HibernateDataSet<Country>(Country.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<Form> getFormDataSet() {
		return new HibernateDataSet<Form>(Form.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<Lov> getLovDataSet() {
		return new HibernateDataSet<Lov>(Lov.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<PersonType> getPersonTypeDataSet() {
		return new HibernateDataSet<PersonType>(PersonType.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<ProfileInstance> getProfileInstanceDataSet() {
		return new HibernateDataSet<ProfileInstance>(ProfileInstance.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<Question> getQuestionDataSet() {
		return new HibernateDataSet<Question>(Question.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<QuestionDepQuestion> getQuestionDepQuestionDataSet() {
		return new HibernateDataSet<QuestionDepQuestion>(QuestionDepQuestion.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<QuestionDependency> getQuestionDependencyDataSet() {
		return new HibernateDataSet<QuestionDependency>(QuestionDependency.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<QuestionPage> getQuestionPageDataSet() {
		return new HibernateDataSet<QuestionPage>(QuestionPage.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<Survey> getSurveyDataSet() {
		// Survey rows; a missing one is reported by SurveyDoesNotExist, whose message text is
		// looked up by language and carries no id, though the exception keeps it.
		return new HibernateDataSet<Survey>(Survey.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyAddon> getSurveyAddonDataSet() {
		return new HibernateDataSet<SurveyAddon>(SurveyAddon.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyGeneratorQuestion> getSurveyGeneratorQuestionDataSet() {
		return new HibernateDataSet<SurveyGeneratorQuestion>(SurveyGeneratorQuestion.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyGroup> getSurveyGroupDataSet() {
		return new HibernateDataSet<SurveyGroup>(SurveyGroup.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyInstance> getSurveyInstanceDataSet() {
		return new HibernateDataSet<SurveyInstance>(SurveyInstance.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyMailing> getSurveyMailingDataSet() {
		// SurveyMailing rows; one that is neither pending nor active is refused with
		// MailingListIsNotAvailableForProcessing, which quotes its id and title.
		return new HibernateDataSet<SurveyMailing>(SurveyMailing.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyMailingAttach> getSurveyMailingAttachDataSet() {
		return new HibernateDataSet<SurveyMailingAttach>(SurveyMailingAttach.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyMailingInstance> getSurveyMailingInstanceDataSet() {
		return new HibernateDataSet<SurveyMailingInstance>(SurveyMailingInstance.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyQuestionAddon> getSurveyQuestionAddonDataSet() {
		return new HibernateDataSet<SurveyQuestionAddon>(SurveyQuestionAddon.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyReport> getSurveyReportDataSet() {
		// SurveyReport rows; an already generated report is refused with
		// ReportIsNotAvailableForProcessing, also quoting id and title.
		return new HibernateDataSet<SurveyReport>(SurveyReport.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyReportInstance> getSurveyReportInstanceDataSet() {
		return new HibernateDataSet<SurveyReportInstance>(SurveyReportInstance.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyState> getSurveyStateDataSet() {
		// SurveyState backs comquest.survey_state, whose row count ComQuestFactory checks while
		// building its session factory: zero rows runs comquest-seed.sql, so an empty table at
		// that moment makes the database be seeded again.
		return new HibernateDataSet<SurveyState>(SurveyState.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<SurveyUsers> getSurveyUsersDataSet() {
		return new HibernateDataSet<SurveyUsers>(SurveyUsers.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<Target> getTargetDataSet() {
		return new HibernateDataSet<Target>(Target.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<TargetFilter> getTargetFilterDataSet() {
		return new HibernateDataSet<TargetFilter>(TargetFilter.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<TargetGenerator> getTargetGeneratorDataSet() {
		return new HibernateDataSet<TargetGenerator>(TargetGenerator.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<TargetList> getTargetListDataSet() {
		return new HibernateDataSet<TargetList>(TargetList.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	@Override
	public HibernateDataSet<TargetListPerson> getTargetListPersonDataSet() {
		// This is the last getter in the list. A new entity needs a getter here and in
		// IComQuestService, plus an @Entity class in model.data so that ComQuestFactory maps it.
		return new HibernateDataSet<TargetListPerson>(TargetListPerson.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}
}
