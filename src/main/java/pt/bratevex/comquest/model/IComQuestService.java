/*
 * Callers reach the comquest data sets through this interface. ComQuestModelModule binds it to
 * ComQuestService as a singleton, so every lookup through that binding yields the same
 * implementation object. Each method names one entity of model.data and returns a data set typed
 * to it. The methods are listed in alphabetical order, and ComQuestService follows the same order.
 */
package pt.bratevex.comquest.model;

import pt.bratevex.comquest.model.data.*;
import pt.bratevex.dif.model.dataset.HibernateDataSet;

/** The data sets of the comquest model, one per entity. */
public interface IComQuestService {

	/**
	 * Each method is typed per entity, so a caller needs no cast; the implementation pairs each
	 * type with its own class object.
	 */
	HibernateDataSet<Account> getAccountDataSet();

	HibernateDataSet<AccountIntegrator> getAccountIntegratorDataSet();

	HibernateDataSet<AccountProfile> getAccountProfileDataSet();

	HibernateDataSet<AccountUser> getAccountUserDataSet();

	HibernateDataSet<Answer> getAnswerDataSet();

	HibernateDataSet<Country> getCountryDataSet();

	HibernateDataSet<Form> getFormDataSet();

	HibernateDataSet<Lov> getLovDataSet();

	HibernateDataSet<PersonType> getPersonTypeDataSet();

	HibernateDataSet<ProfileInstance> getProfileInstanceDataSet();

	HibernateDataSet<Question> getQuestionDataSet();

	HibernateDataSet<QuestionDepQuestion> getQuestionDepQuestionDataSet();

	HibernateDataSet<QuestionDependency> getQuestionDependencyDataSet();

	HibernateDataSet<QuestionPage> getQuestionPageDataSet();

	HibernateDataSet<Survey> getSurveyDataSet();

	HibernateDataSet<SurveyAddon> getSurveyAddonDataSet();

	HibernateDataSet<SurveyGeneratorQuestion> getSurveyGeneratorQuestionDataSet();

	HibernateDataSet<SurveyGroup> getSurveyGroupDataSet();

	HibernateDataSet<SurveyInstance> getSurveyInstanceDataSet();

	HibernateDataSet<SurveyMailing> getSurveyMailingDataSet();

	HibernateDataSet<SurveyMailingAttach> getSurveyMailingAttachDataSet();

	HibernateDataSet<SurveyMailingInstance> getSurveyMailingInstanceDataSet();

	HibernateDataSet<SurveyQuestionAddon> getSurveyQuestionAddonDataSet();

	HibernateDataSet<SurveyReport> getSurveyReportDataSet();

	HibernateDataSet<SurveyReportInstance> getSurveyReportInstanceDataSet();

	HibernateDataSet<SurveyState> getSurveyStateDataSet();

	HibernateDataSet<SurveyUsers> getSurveyUsersDataSet();

	HibernateDataSet<Target> getTargetDataSet();

	HibernateDataSet<TargetFilter> getTargetFilterDataSet();

	HibernateDataSet<TargetGenerator> getTargetGeneratorDataSet();

	HibernateDataSet<TargetList> getTargetListDataSet();

	/**
	 * TargetListPerson closes the alphabetical list; keeping that order lets the interface and
	 * ComQuestService be compared line by line.
	 */
	HibernateDataSet<TargetListPerson> getTargetListPersonDataSet();
}
