/*
 * Serves the survey back office over AJAX. Each @OnAJAX method reads the request parameters
 * injected into the fields, such as form, target, survey, profile and account ids, and returns a
 * JSON grid, combo box or bean built over the ComQuest data sets. Many handlers only set up a
 * response object with joins, filters, calculated fields and sorts, and leave the querying and
 * REST handling to that object. The form and dependency handlers write changes themselves inside a
 * transaction and then reload the saved record. A full form save runs getForm, then
 * processChangesToForm, then updateOrInsert for each level of the JSON tree; dependency edits run
 * through processDependencyQuestions. The two static methods build option lists outside any
 * request by pulling services from the IoC registry.
 */
package pt.bratevex.comquest.entities;

import com.google.inject.Inject;

import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilterAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.presentation.taglibs.OpenSurveysProgressCache;
import pt.bratevex.comquest.business.presentation.taglibs.objects.QuestionTypeCalcField;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.entities.calcfields.FilterConfigurationCalcField;
import pt.bratevex.comquest.entities.calcfields.GeneratorConfigurationCalcField;
import pt.bratevex.comquest.entities.calcfields.ProfileDescriptionCalcField;
import pt.bratevex.comquest.entities.calcfields.ProfileFilterCalcField;
import pt.bratevex.comquest.entities.calcfields.ProfileGeneratorCalcField;
import pt.bratevex.comquest.entities.calcfields.QuestionAndChildsDescriptionCalcField;
import pt.bratevex.comquest.entities.calcfields.QuestionDependencyDependenciesCalcField;
import pt.bratevex.comquest.entities.calcfields.QuestionDependencyQuestionTitleCalcField;
import pt.bratevex.comquest.entities.calcfields.QuestionDependencyTypeFullDesc;
import pt.bratevex.comquest.entities.calcfields.QuestionDependencyValueType;
import pt.bratevex.comquest.entities.calcfields.QuestionHierarchicalOrderCalc;
import pt.bratevex.comquest.entities.calcfields.RuleErrorDescriptor;
import pt.bratevex.comquest.entities.calcfields.TargetConfigurationCalcField;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.AccountIntegrator;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionDepQuestion;
import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.comquest.model.data.QuestionPage;
import pt.bratevex.comquest.model.data.SurveyGeneratorQuestion;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.ajax.JSONResponseBean;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IJSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.NumericUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * The service name in this stage definition is how the AJAX handlers below are exposed; the
 * stage's simple class name is also used by the static methods to look up its message bundle.
 */
@StageDefinition(
	name = "ComQuest data proxy",
	service = "ComQuestDataService"
)
public class ComQuestData {

	/**
	 * Request parameter naming the owning account; targets, profiles and parameter keys are scoped
	 * by it, and several handlers return null when it is absent.
	 */
	@Parameter
	protected Long accountID;

	/**
	 * Injected request context; supplies the language for calculated fields and messages, the REST
	 * action (GET/POST/PUT) that picks each handler's branch, and the raw request parameters.
	 */
	@Context
	protected IDIFContext context;

	/**
	 * Profile filter class id; used only by getParameterKeys, where it takes precedence over
	 * generatorID.
	 */
	@Parameter
	protected String filterID;

	/**
	 * Form id kept as text; handlers either pass it straight into EQUALS filters or parse it with
	 * Long.parseLong, which throws NumberFormatException for non-numeric input.
	 */
	@Parameter
	protected String formID;

	/**
	 * Profile generator class id, read by getParameterKeys when no filterID is given.
	 */
	@Parameter
	protected String generatorID;

	/**
	 * Profile class id; selects the profile branch in getFilters and getGenerators, and in
	 * getTargets the value "-1" or a blank one means no profile filter.
	 */
	@Parameter
	protected String profileID;

	/**
	 * Localised messages for this stage, used for dependency type labels in
	 * getFormQuestionDependencies.
	 */
	@InjectMessages
	protected Map<String, String> stageMessages;

	/**
	 * Survey id; narrows target generators and, in getMapQuestionGenerators, is both the
	 * precondition and the survey whose questions are mapped.
	 */
	@Parameter
	protected String surveyID;

	/**
	 * Survey report id; like surveyID, it narrows target generators and is forced onto newly
	 * posted ones.
	 */
	@Parameter
	protected String surveyReportID;

	/**
	 * Target id; when present, getFilters, getGenerators and getMapQuestionGeneratorList work on
	 * that target's records instead of on profile definitions.
	 */
	@Parameter
	protected Long targetID;

	/**
	 * Data access service supplying every data set used here; injected, so it is only available on
	 * stage instances, not in the static methods.
	 */
	@Inject
	IComQuestService dataService;

	/**
	 * Record id from the request; getForm uses it as the form id and getMapQuestionGenerators uses
	 * it as the question id.
	 */
	@Parameter
	String id;

	/**
	 * Builds the option list of integrators configured for an account, in the given language.
	 * Being static, it cannot rely on injected fields and fetches the data service and DEM manager
	 * from the IoC registry. Returns an empty list when accountID is null.
	 */
	public static List<Option<String>> getIntegrators(Long accountID, String language) throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {

		List<Option<String>> result = new ArrayList<Option<String>>();

		if (accountID != null) {
			IComQuestService dataService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
			// Messages come from the stage registered under this class's simple name, so the
			// lookup depends on that name matching the stage definition.
			Map<String, String> stageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
			Query<AccountIntegrator> query = dataService.getAccountIntegratorDataSet().query();
			query.equals(AccountIntegrator.FK().account().ID(), accountID.toString());
			for (AccountIntegrator accountIntegrator : query.asList()) {
				// A stage message keyed "profile." plus the integrator class id overrides the
				// description; for class id X the key is "profile.X".
				String description = stageMessages.get("profile."+accountIntegrator.getIntegratorClassId());
				// Blank or missing message falls back to the description the ComQuest API reports
				// for that integrator class.
				if (StringUtils.isBlank(description))
					description = ComQuestAPI.getIntegrator(accountIntegrator.getIntegratorClassId()).getDescription();
				// Option value is the class id and label the resolved description; one option per
				// AccountIntegrator row, in query order.
				result.add(new Option<String>(accountIntegrator.getIntegratorClassId(), description));
			}
		}

		return result;

	}

	/**
	 * Same lookup as getIntegrators but over the account's profiles: one option per AccountProfile
	 * row, labelled by the "profile."+class id message or the API profile description. Null
	 * accountID gives an empty list.
	 */
	public static List<Option<String>> getProfiles(Long accountID, String language) throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {

		List<Option<String>> result = new ArrayList<Option<String>>();

		if (accountID != null) {
			IComQuestService dataService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
			Map<String, String> stageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
			Query<AccountProfile> query = dataService.getAccountProfileDataSet().query();
			query.equals(AccountProfile.FK().account().ID(), accountID.toString());
			for (AccountProfile accountProfile : query.asList()) {
				String description = stageMessages.get("profile."+accountProfile.getProfileClassId());
				if (StringUtils.isBlank(description))
					description = ComQuestAPI.getProfile(accountProfile.getProfileClassId()).getDescription();
				result.add(new Option<String>(accountProfile.getProfileClassId(), description));
			}
		}

		return result;

	}

	/**
	 * Clears the static question numbering of formID through the rules layer. Returns true only
	 * when formID was given, false otherwise; a non-numeric formID throws NumberFormatException.
	 */
	@OnAJAX("clearstaticnumbers")
	public Boolean clearFormStaticNumbers() throws RuleGroupException, MissingContextException, DataSetException {
		boolean result = false;

		if (StringUtils.isNotBlank(formID)) {
			ComQuestRules.getInstance().clearFormStaticNumbers(Long.parseLong(formID));
			result = true;
		}

		return result;
	}

	/**
	 * Counterpart of clearFormStaticNumbers that asks the rules layer to generate the numbers.
	 * Same return rule: true only when formID is non-blank.
	 */
	@OnAJAX("generatestaticnumbers")
	public Boolean generateFormStaticNumbers() throws RuleGroupException, MissingContextException, DataSetException {
		boolean result = false;

		if (StringUtils.isNotBlank(formID)) {
			ComQuestRules.getInstance().generateFormStaticNumbers(Long.parseLong(formID));
			result = true;
		}

		return result;
	}

	/**
	 * Combo box over all countries, labelled by their description attribute.
	 */
	@OnAJAX("countries")
	public IJSONResponse getCountries() {

		return new JSONResponseDataSetComboBox(dataService.getCountryDataSet(),
				"description");

	}

	/**
	 * Two modes chosen by which parameter is set, with targetID checked first. With a target it
	 * returns an editable grid of that target's filters. With only a profile it returns a combo
	 * box of the filter definitions the profile offers. With neither it returns null.
	 */
	@OnAJAX("filters")
	public IJSONResponse getFilters() throws DefinitionClassNotAnnotated, ConfigurationException {

		if (targetID != null) {
			JSONResponseDataSetGrid<TargetFilter> response = new JSONResponseDataSetGrid<TargetFilter>(dataService.getTargetFilterDataSet());
			// REST handling is switched on with all four flags set, so this grid accepts the
			// actions the response object implements.
			response.setHandleRESTActions(true, true, true, true, null);
			response.addFilter(new Filter(TargetFilter.FK().target().ID(), FilterType.EQUALS, targetID.toString()));
			// The target and its account profile are joined so the calculated fields below can
			// reach the profile of each filter row.
			response.addJoin(TargetFilter.FK().target(), JoinType.NORMAL);
			response.addJoin(TargetFilter.FK().target().accountProfile(), JoinType.NORMAL);

			// One calculated field instance resolves a display name per filter row; configDesc
			// renders the filter's stored configuration in the request language.
			ProfileFilterCalcField calcField = new ProfileFilterCalcField(context.getLanguage());
			response.addCalculatedField("filterDescription", calcField);
			response.addCalculatedField("configDesc", new FilterConfigurationCalcField(context.getLanguage()));

			// On insert, the target id from the request parameter is written into the body
			// attributes. A new filter is always attached to the target being viewed, whatever the
			// body says.
			if (context.getRequest().getRestAction() == RESTAction.POST) {
				Map<String, String> params = response.getBeanAttributesFromJSONRequestBody(context);
				params.put(TargetFilter.FK().target().ID(), targetID.toString());
			}

			return response;
		}

		if (profileID != null) {
			// Profile definitions come from the ComQuest API keyed by filter id; only the values
			// are used.
			Map<String, ?> profileFilters = ComQuestAPI.getProfile(profileID).getFilters();
			Map<String, String> results = new HashMap<String, String>();
			ProfileFilterCalcField descCalcField = new ProfileFilterCalcField(context.getLanguage());
			for (Object filterObj : profileFilters.values()) {
				@SuppressWarnings("unchecked")
				IProfileFilter<?, ?, ?> filter = (IProfileFilter<?, ?, ?>) filterObj;
				// A custom name from the calculated field wins; when it returns null, nvl falls
				// back to the filter's own description. Duplicate ids would overwrite each other
				// in the map.
				results.put(filter.getID(), StringUtils.nvl(descCalcField.getCustomFilterNameForId(filter.getID()), filter.getDescription()));
			}

			JSONResponseComboBox response = new JSONResponseComboBox();
			response.setRecords(results);
			return response;
		}

		return null;

	}

	/**
	 * Loads one form with its pages, questions, their lists of values and one level of child
	 * questions as a JSON bean. On POST, or on PUT for an existing form, it first saves the JSON
	 * body through processChangesToForm and then returns the reloaded form.
	 */
	@OnAJAX("form")
	public JSONResponseBean<Form> getForm() throws DataSetException {
		Query<Form> query = dataService.getFormDataSet().query();
		// Left outer joins keep forms without pages and pages without questions in the result.
		query.addJoin(Form.FK().questionPages(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().lov(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questions().lov(), JoinType.LEFT_OUTER_JOIN);
		// Raw SQL filter on a generated table alias; it keeps only rows whose PARENT_ID is null,
		// so top-level questions are fetched at page level and children come through the nested
		// join. It depends on how the joins above are aliased.
		query.addFilter(new Filter(FilterType.SQL, "questionpa2_.PARENT_ID is null"));
		// Distinct entities stop the fetch joins from returning the same form once per joined row.
		query.setDistinctEntities(true);
		Form form = null;

		// Without an id no form is loaded, and only the POST branch can then produce one.
		if (StringUtils.isNotBlank(id))
			form = query.equals("id", id).singleValue();

		// PUT requires a form that already exists; a PUT for an unknown id skips saving and
		// serialises null.
		if (context.getRequest().getRestAction() == RESTAction.POST || (context.getRequest().getRestAction() == RESTAction.PUT && form != null)) {
			form = processChangesToForm(form);
			// the session outlives the commit: reload the saved form from the database, not from the session
			ComQuestFactory.getSession().clear();

			// Filters are rebuilt because the id filter must point at the saved form. On POST the
			// form only got its id during the save, so the earlier filter could not match it.
			query.getFilters().clear();
			query.addFilter(new Filter(FilterType.SQL, "questionpa2_.PARENT_ID is null"));
			query.equals("id", form.getId().toString());
			form = query.singleValue();
		}

		// Each inner question's own children are replaced by an empty set, so the JSON stops at
		// two levels of questions.
		if (form != null) {
			for (QuestionPage page : form.getQuestionPages()) {
				for (Question question : page.getQuestions()) {
					for (Question innerQuestion : question.getQuestions()) {
						innerQuestion.setQuestions(new HashSet<>());
					}
				}
			}
		}

		JSONResponseBean<Form> response = new JSONResponseBean<Form>(form);
		// Surveys are excluded from the form's serialisation.
		response.addClassExclusions(Form.class, Form.FK().surveys().path());
		ArrayList<String> exceptions = new ArrayList<>();
		// Back-references to the form and translation collections are excluded for pages so
		// serialising the tree does not loop back up.
		exceptions.add(QuestionPage.FK().form().path());
		exceptions.add(QuestionPage.FK().questionPageTranslations().path());
		response.addClassExclusions(QuestionPage.class, exceptions);

		exceptions = new ArrayList<>();
		// Parent links, answers, dependencies, translations and generator mappings are cut from
		// each question. The bean stays a plain page/question tree and does not walk back up
		// through question or page.
		exceptions.add(Question.FK().questionPage().path());
		exceptions.add(Question.FK().answers().path());
		exceptions.add(Question.FK().question().path());
		exceptions.add(Question.FK().lov().path());
		exceptions.add(Question.FK().surveyQuestionAddons().path());
		exceptions.add(Question.FK().surveyGeneratorQuestions().path());
		exceptions.add(Question.FK().questionTranslations().path());
		exceptions.add(Question.FK().questionDependencies().path());
		exceptions.add(Question.FK().questionDepQuestions().path());
		response.addClassExclusions(Question.class, exceptions);

		// Parent ids are exposed as flat attributes (form_id, questionPage_id, lov_id); lov_id is
		// the same key processChangesToForm reads when the form is posted back.
		response.addClassAditionalAttributes(QuestionPage.class, "form_id=form.id");
		response.addClassAditionalAttributes(Question.class, "questionPage_id=questionPage.id");
		response.addClassAditionalAttributes(Question.class, "lov_id=lov.id");

		return response;

	}

	/**
	 * Editable grid of the form's pages, always sorted by position ascending since the sort is
	 * mandatory rather than a default.
	 */
	@OnAJAX("formpagesnumbering")
	public JSONResponseDataSetGrid<QuestionPage> getFormPagesNumbering() throws DataSetException {

		JSONResponseDataSetGrid<QuestionPage> response = new JSONResponseDataSetGrid<QuestionPage>(dataService.getQuestionPageDataSet());

		response.addFilter(new Filter(QuestionPage.FK().form().ID(), FilterType.EQUALS, formID));
		response.addMandatorySort(new Sort(SortMode.ASCENDING, "position"));
		response.setHandleRESTActions(true, false, true, false, null);

		return response;
	}

	/**
	 * Grid of the question dependencies of every question in formID, with labels, type texts and
	 * linked questions as calculated fields. POST and PUT are handled here by hand rather than by
	 * the grid's own executor, because the linked questions live in a separate association table.
	 */
	@OnAJAX("formquestiondependencies")
	public JSONResponseDataSetGrid<QuestionDependency> getFormQuestionDependencies() throws DataSetException {
		List<String> fields = new ArrayList<>();
		fields.add(QuestionDependency.FK().question().ID());
		fields.add(QuestionDependency.FK().question().TITLE());
		fields.add(QuestionDependency.FK().question().TYPE());
		fields.add(QuestionDependency.FK().question().TYPECONFIG());
		fields.add(QuestionDependency.FK().question().question().TITLE());
		fields.add(QuestionDependency.FK().question().question().TYPE());
		fields.add(QuestionDependency.FK().question().question().TYPECONFIG());
		fields.add(QuestionDependency.FK().question().questionPage().TITLE());
		fields.add(QuestionDependency.FK().question().questionPage().POSITION());
		// The question id field is listed a second time here, as it is in the first entry.
		fields.add(QuestionDependency.FK().question().ID());
		fields.add("id");
		fields.add("type");
		fields.add("answerValue");
		fields.add("action");
		JSONResponseDataSetGrid<QuestionDependency> response = new JSONResponseDataSetGrid<QuestionDependency>(dataService.getQuestionDependencyDataSet(), fields.toArray(new String[0]));
		response.setHandleRESTActions(true, true, true, true, null);
		response.addJoin(QuestionDependency.FK().question(), JoinType.NORMAL);
		response.addJoin(QuestionDependency.FK().question().questionPage(), JoinType.NORMAL);
		// Parent questions and their pages are left outer joined because top-level questions have
		// no parent.
		response.addJoin(QuestionDependency.FK().question().question(), JoinType.LEFT_OUTER_JOIN);
		response.addJoin(QuestionDependency.FK().question().question().questionPage(), JoinType.LEFT_OUTER_JOIN);
		// The association rows and their questions are joined so the dependant question calculated
		// fields can read them. Distinct entities below collapse the resulting duplicate rows.
		response.addJoin(QuestionDependency.FK().questionDepQuestions(), JoinType.LEFT_OUTER_JOIN);
		response.addJoin(QuestionDependency.FK().questionDepQuestions().question(), JoinType.LEFT_OUTER_JOIN);
		response.addJoin(QuestionDependency.FK().questionDepQuestions().question().question(), JoinType.LEFT_OUTER_JOIN);

		response.addFilter(new Filter(QuestionDependency.FK().question().questionPage().form().ID(), FilterType.EQUALS, formID));
		response.setDistinctEntities(true);

		// Maps stored dependency type codes to localised labels; note that the code "dependent"
		// uses the message key "hasDependents".
		Map<String, String> typeDescriptions = new HashMap<String, String>();
		typeDescriptions.put("exclusive", stageMessages.get("exclusive"));
		typeDescriptions.put("atleastone", stageMessages.get("atleastone"));
		typeDescriptions.put("dependent", stageMessages.get("hasDependents"));

		response.addCalculatedField("description", new QuestionDependencyQuestionTitleCalcField());
		response.addCalculatedField("typeDesc", new QuestionDependencyTypeFullDesc(typeDescriptions, stageMessages));
		response.addCalculatedField("dependentValueType", new QuestionDependencyValueType());
		// Two separate instances of the same calculated field class feed dependantQuestions and
		// dependantQuestionsDescription.
		response.addCalculatedField("dependantQuestions", new QuestionDependencyDependenciesCalcField());
		response.addCalculatedField("dependantQuestionsDescription", new QuestionDependencyDependenciesCalcField());
		response.addCalculatedField("questionOrder", new QuestionHierarchicalOrderCalc(QuestionDependency.FK().question().path()));
		response.addCalculatedField("displayField", new FormScructureCalculatedField(QuestionDependency.FK().question().path(), true));

		if (context.getRequest().getRestAction() == RESTAction.POST || context.getRequest().getRestAction() == RESTAction.PUT) {
			boolean isInsert = context.getRequest().getRestAction() == RESTAction.POST;
			if (isInsert) {
				// openTransaction reports whether a transaction was already active. Commit and
				// rollback below only run when this call opened it, so an outer transaction keeps
				// control.
				boolean wasActive = ComQuestFactory.openTransaction();
				try {

				Map<String, String> changedData = response.getBeanAttributesFromJSONRequestBody(context);
				QuestionDependency questionDependency = new QuestionDependency();
				// The dependency is built from the body: the question is loaded by the id under
				// the question-id path, and action, answer value and type are copied as given.
				questionDependency.setQuestion(dataService.getQuestionDataSet().get(changedData.get(QuestionDependency.FK().question().ID())));
				questionDependency.setAction(changedData.get("action"));
				questionDependency.setAnswerValue(changedData.get("answerValue"));
				questionDependency.setType(changedData.get("type"));
				questionDependency = dataService.getQuestionDependencyDataSet().insert(questionDependency);
				// The generated id is written back into the body map so later steps see the record
				// as persisted.
				changedData.put("id", questionDependency.getId().toString());
				// The comma separated dependant question ids are only synced when the key is
				// present; a body without it leaves the dependency with no linked questions.
				if (changedData.containsKey("dependantQuestions")) {
					processDependencyQuestions(questionDependency, changedData.get("dependantQuestions"));
				}

				// Reloading through the grid's executor returns the record with the joins and
				// calculated fields the client expects.
				questionDependency = response.getRESTfulExecutor().getRecordFromQuery(questionDependency);

				if (!wasActive)
					ComQuestFactory.getSession().getTransaction().commit();

				response.setActionResponse(new RESTfullResponse(true, questionDependency));
				}
				catch (Exception e) {
					// Any failure undoes this transaction, when it was opened here, and is
					// rethrown unchanged.
					if (!wasActive)
						ComQuestFactory.getSession().getTransaction().rollback();
					throw e;
				}
			}
			else {
				boolean wasActive = ComQuestFactory.openTransaction();
				try {

				Map<String, String> changedData = response.getBeanAttributesFromJSONRequestBody(context);
				// Loads the existing dependency by the body's id before changing its links.
				QuestionDependency questionDependency = response.getRESTfulExecutor().getRecordFromQuery(changedData.get("id"));
				if (changedData.containsKey("dependantQuestions")) {
					// Links are synced before the update so the update and reload see the new
					// association set.
					processDependencyQuestions(questionDependency, changedData.get("dependantQuestions"));
				}
				// The remaining scalar attributes go through the executor's normal update; its
				// result object is what the client receives.
				RESTfullResponse result = response.getRESTfulExecutor().update(changedData.get("id"), changedData);
				// The reload only happens on a successful update. The reloaded record is not put
				// into the response; the response carries the update result as returned.
				if (result.getSuccess()) {
					questionDependency = response.getRESTfulExecutor().getRecordFromQuery(questionDependency);
				}

				if (!wasActive)
					ComQuestFactory.getSession().getTransaction().commit();

				response.setActionResponse(result);
				}
				catch (Exception e) {
					if (!wasActive)
						ComQuestFactory.getSession().getTransaction().rollback();
					throw e;
				}
			}

		}

		return response;
	}

	/**
	 * Editable grid of every question in formID with its auto-numbering settings and its parent
	 * and page context, used to adjust numbering per question.
	 */
	@OnAJAX("formquestionnumbering")
	public JSONResponseDataSetGrid<Question> getFormQuestionNumbering() throws DataSetException {
		List<String> fields = new ArrayList<>();
		fields.add("id");
		fields.add("title");
		fields.add("type");
		fields.add("autoNumber");
		fields.add("autoNumberType");
		fields.add("autoNumberIndentNext");
		fields.add("autoNumberUnIndentNext");
		fields.add("autoNumberIndentQuestions");
		fields.add("autoNumberReset");
		fields.add("autoNumberResetTo");
		fields.add("autoNumberShowParent");
		fields.add("autoNumberUnindentLevels");
		fields.add("autoNumberResult");
		fields.add(Question.FK().question().ID());
		fields.add(Question.FK().question().TITLE());
		fields.add(Question.FK().question().TYPE());
		fields.add(Question.FK().questionPage().ID());
		fields.add(Question.FK().questionPage().TITLE());
		fields.add(Question.FK().questionPage().POSITION());
		fields.add(Question.FK().questionPage().AUTONUMBERRESULT());
		JSONResponseDataSetGrid<Question> response = new JSONResponseDataSetGrid<Question>(dataService.getQuestionDataSet(), fields.toArray(new String[0]));

		response.addJoin(Question.FK().questionPage(), JoinType.NORMAL);
		response.addJoin(Question.FK().question(), JoinType.LEFT_OUTER_JOIN);

		// A single calculated field instance provides both the sort key and the display text, so
		// ordering and labels come from the same logic.
		FormScructureCalculatedField calculatedFieldProcessor = new FormScructureCalculatedField();
		response.addCalculatedField("orderByField", calculatedFieldProcessor);
		response.addCalculatedField("displayField", calculatedFieldProcessor);
		// Question type label in the request language; the first argument is passed as null.
		response.addCalculatedField("typeDesc", new QuestionTypeCalcField(null, context.getLanguage()));

		response.addFilter(new Filter(Question.FK().questionPage().form().ID(), FilterType.EQUALS, formID));
		response.setHandleRESTActions(true, false, true, false, null);

		return response;

	}

	/**
	 * Same question listing as the numbering grid but limited to titles, types and type configs,
	 * with no setHandleRESTActions call.
	 */
	@OnAJAX("formquestionstructure")
	public JSONResponseDataSetGrid<Question> getFormQuestionStructure() throws DataSetException {

		List<String> fields = new ArrayList<>();
		fields.add("id");
		fields.add("title");
		fields.add("type");
		fields.add("typeConfig");
		fields.add(Question.FK().question().ID());
		fields.add(Question.FK().question().TITLE());
		fields.add(Question.FK().question().TYPE());
		fields.add(Question.FK().question().TYPECONFIG());
		fields.add(Question.FK().questionPage().ID());
		fields.add(Question.FK().questionPage().TITLE());

		JSONResponseDataSetGrid<Question> response = new JSONResponseDataSetGrid<Question>(dataService.getQuestionDataSet(), fields.toArray(new String[0]));

		response.addJoin(Question.FK().questionPage(), JoinType.NORMAL);
		response.addJoin(Question.FK().question(), JoinType.LEFT_OUTER_JOIN);

		FormScructureCalculatedField calculatedFieldProcessor = new FormScructureCalculatedField();
		response.addCalculatedField("orderByField", calculatedFieldProcessor);
		response.addCalculatedField("displayField", calculatedFieldProcessor);

		response.addFilter(new Filter(Question.FK().questionPage().form().ID(), FilterType.EQUALS, formID));

		return response;

	}

	/**
	 * Runs the form's dependency rule checks and lists the failures as a grid. Returns null
	 * without formID; a non-numeric formID throws NumberFormatException.
	 */
	@OnAJAX("formruleserrors")
	public JSONResponseGrid getFormRulesErrors() throws DataSetException, NumberFormatException, MissingContextException, RuleGroupException, ConfigurationException {

		if (formID == null)
			return null;

		// The rules layer returns one error text per failing dependency; an empty map yields an
		// empty grid.
		Map<QuestionDependency, String> rulesResult = ComQuestRules.getInstance().validateFormRules(Long.parseLong(formID), context.getLanguage());

		List<RuleErrorDescriptor> errors = new ArrayList<RuleErrorDescriptor>();
		for (Map.Entry<QuestionDependency, String> result : rulesResult.entrySet()) {
			errors.add(new RuleErrorDescriptor(result.getKey(), result.getValue()));
		}

		JSONResponseGrid response = new JSONResponseGrid();
		// Rows are keyed by id and limited to the listed descriptor columns, split from one comma
		// separated string.
		response.setRecords(errors, "id", "id,questionID,questionOrder,questionTitle,questionPageTitle,questionPagePosition,errorDescription".split(","));

		return response;
	}

	/**
	 * Mirrors getFilters for generators. With a target it gives an editable grid of its
	 * generators, narrowed to surveyID and surveyReportID when given. With only a profile it gives
	 * a combo box of the profile's generator definitions. Otherwise it returns null.
	 */
	@OnAJAX("generators")
	public IJSONResponse getGenerators() throws DefinitionClassNotAnnotated, ConfigurationException {

		if (targetID != null) {
			JSONResponseDataSetGrid<TargetGenerator> response = new JSONResponseDataSetGrid<TargetGenerator>(dataService.getTargetGeneratorDataSet());

			response.setHandleRESTActions(true, true, true, true, null);
			response.addFilter(new Filter(TargetGenerator.FK().target().ID(), FilterType.EQUALS, targetID.toString()));

			if (StringUtils.isNotBlank(surveyID))
				response.addFilter(new Filter(TargetGenerator.FK().survey().ID(), FilterType.EQUALS, surveyID));

			if (StringUtils.isNotBlank(surveyReportID))
				response.addFilter(new Filter(TargetGenerator.FK().surveyReport().ID(), FilterType.EQUALS, surveyReportID));

			response.addJoin(TargetGenerator.FK().target(), JoinType.NORMAL);
			response.addJoin(TargetGenerator.FK().target().accountProfile(), JoinType.NORMAL);

			// The same calculated field instance supplies both the generator description and its
			// default title template.
			ProfileGeneratorCalcField calcField = new ProfileGeneratorCalcField(context.getLanguage());
			response.addCalculatedField("generatorDescription", calcField);
			response.addCalculatedField("titleTemplateDefault", calcField);
			response.addCalculatedField("configDesc", new GeneratorConfigurationCalcField(context.getLanguage(), false, true));

			// On insert, the target and any survey or survey report from the request are forced
			// into the body, so a new generator is attached to the context being viewed.
			if (context.getRequest().getRestAction() == RESTAction.POST) {
				Map<String, String> params = response.getBeanAttributesFromJSONRequestBody(context);
				params.put(TargetGenerator.FK().target().ID(), targetID.toString());

				if (StringUtils.isNotBlank(surveyID))
					params.put(TargetGenerator.FK().survey().ID(), surveyID);

				if (StringUtils.isNotBlank(surveyReportID))
					params.put(TargetGenerator.FK().surveyReport().ID(), surveyReportID);

			}

			return response;
		}

		if (profileID != null) {
			Map<String, ?> profileGenerators = ComQuestAPI.getProfile(profileID).getGenerators();
			Map<String, String> results = new HashMap<String, String>();

			for (Object generatorObj : profileGenerators.values()) {
				@SuppressWarnings("unchecked")
				IProfileGenerator<?, ?, ?> filter = (IProfileGenerator<?, ?, ?>) generatorObj;
				// Unlike getFilters, no custom name lookup is done; the combo box shows the
				// definition's own description.
				results.put(filter.getID(), filter.getDescription());
			}

			JSONResponseComboBox response = new JSONResponseComboBox();
			response.setRecords(results);
			return response;
		}

		return null;

	}

	/**
	 * Grid over every list of values, with no filters.
	 */
	@OnAJAX("lovs")
	public IJSONResponse getLovs() {

		return new JSONResponseDataSetGrid(dataService.getLovDataSet());

	}

	/**
	 * Combo box of the target's generators whose purpose is "Q", labelled by generatorClassId.
	 * They can be narrowed to a survey or survey report. Returns null without targetID.
	 */
	@OnAJAX("mapQuestionGeneratorList")
	public IJSONResponseComboBox getMapQuestionGeneratorList() throws DefinitionClassNotAnnotated {
		if (targetID != null) {
			JSONResponseDataSetComboBox<TargetGenerator> response = new JSONResponseDataSetComboBox<TargetGenerator>(dataService.getTargetGeneratorDataSet(), "generatorClassId");
			response.addJoin(TargetGenerator.FK().target(), JoinType.NORMAL);
			response.addJoin(TargetGenerator.FK().target().accountProfile(), JoinType.NORMAL);
			response.addFilter(new Filter(TargetGenerator.FK().target().ID(), FilterType.EQUALS, targetID.toString()));

			if (StringUtils.isNotBlank(surveyID))
				response.addFilter(new Filter(TargetGenerator.FK().survey().ID(), FilterType.EQUALS, surveyID));

			if (StringUtils.isNotBlank(surveyReportID))
				response.addFilter(new Filter(TargetGenerator.FK().surveyReport().ID(), FilterType.EQUALS, surveyReportID));

			response.addFilter(new Filter("generatorPurpose", FilterType.EQUALS, "Q"));

			// The two calculated fields use the same class with opposite flag pairs, (true, false)
			// for "v" and (false, true) for "d".
			response.addCalculatedField("v", new GeneratorConfigurationCalcField(context.getLanguage(), true, false));
			response.addCalculatedField("d", new GeneratorConfigurationCalcField(context.getLanguage(), false, true));

			return response;
		}

		return null;
	}

	/**
	 * Grid of the top-level questions of the forms linked to surveyID, each with the target
	 * generator it is mapped to for that survey. A PUT edits that mapping. Returns null without
	 * surveyID.
	 */
	@OnAJAX("mapQuestionGenerators")
	public IJSONResponse getMapQuestionGenerators() throws DefinitionClassNotAnnotated, DataSetException {
		if (surveyID != null) {
			String[] fields = { "id", "position", Question.FK().surveyGeneratorQuestions().targetGenerator().ID() };

			JSONResponseDataSetGrid<Question> response = new JSONResponseDataSetGrid<Question>(dataService.getQuestionDataSet());

			response.setFields(fields);
			// Only questions with no parent are listed; child questions come in through the
			// questions join and feed the combined description.
			response.addFilter(new Filter(Question.FK().question().ID(), FilterType.IS_NULL));
			response.addJoin(Question.FK().question(), JoinType.LEFT_OUTER_JOIN);
			response.addJoin(Question.FK().surveyGeneratorQuestions(), JoinType.LEFT_OUTER_JOIN);
			response.addJoin(Question.FK().surveyGeneratorQuestions().survey(), JoinType.LEFT_OUTER_JOIN);
			response.addJoin(Question.FK().surveyGeneratorQuestions().targetGenerator(), JoinType.LEFT_OUTER_JOIN);
			response.addJoin(Question.FK().questions(), JoinType.LEFT_OUTER_JOIN);
			response.addFilter(new Filter(Question.FK().questionPage().form().surveys().ID(), FilterType.EQUALS, surveyID.toString()));

			response.addCalculatedField("questionDescription", new QuestionAndChildsDescriptionCalcField(true, context.getLanguage()));
			response.addDefaultSort(new Sort(SortMode.ASCENDING, "position"));
			// Rows are sorted by question position, then by child question position.
			response.addDefaultSort(new Sort(SortMode.ASCENDING, Question.FK().questions().POSITION()));

			response.setHandleRESTActions(false, false, true, false, null);

			if (context.getRequest().getRestAction() == RESTAction.PUT) {
				Map<String, String> params = response.getBeanAttributesFromJSONRequestBody(context);
				// The chosen generator id arrives under the dotted attribute path; a blank value
				// means the mapping should be removed.
				String generatorID = params.get("surveyGeneratorQuestions.targetGenerator.id");

				IDataSet<SurveyGeneratorQuestion> ds = dataService.getSurveyGeneratorQuestionDataSet();

				// At most one mapping row is expected per question and survey; singleValue is
				// relied on to return it or null.
				SurveyGeneratorQuestion surveyGeneratorQuestion = ds.query().equals(SurveyGeneratorQuestion.FK().question().ID(), id)
						.equals(SurveyGeneratorQuestion.FK().survey().ID(), surveyID).singleValue();

				// No mapping yet: a new row links the survey, question and chosen generator.
				if (surveyGeneratorQuestion == null) {

					surveyGeneratorQuestion = new SurveyGeneratorQuestion();
					surveyGeneratorQuestion.setSurvey(dataService.getSurveyDataSet().get(surveyID));
					surveyGeneratorQuestion.setQuestion(dataService.getQuestionDataSet().get(id));
					surveyGeneratorQuestion.setTargetGenerator(dataService.getTargetGeneratorDataSet().get(generatorID));

					ds.insert(surveyGeneratorQuestion);

				}
				else if (StringUtils.isBlank(generatorID)) {
					ds.delete(surveyGeneratorQuestion.getId().toString());
				}
				else {
					if (StringUtils.isBlank(generatorID))
						surveyGeneratorQuestion.setTargetGenerator(null);
					else
						surveyGeneratorQuestion.setTargetGenerator(dataService.getTargetGeneratorDataSet().get(generatorID));

					// Otherwise the existing mapping is repointed to the newly chosen generator
					// and saved.
					ds.update(surveyGeneratorQuestion);
				}

				// The action response is the question row re-read by id, so the client sees the
				// new mapping in grid form.
				response.setActionResponse(response.getRESTfulExecutor().get(id));
			}

			return response;

		}

		return null;

	}

	/**
	 * Lists the parameter keys and descriptions that a profile filter or generator accepts for an
	 * account. It needs profileID, accountID and one of filterID or generatorID, and returns null
	 * otherwise. When both ids are set, the filter wins.
	 */
	@OnAJAX("parameterKeys")
	public IJSONResponse getParameterKeys() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {

		if (profileID != null && (filterID != null || generatorID != null) && accountID != null) {

			// The profile is instantiated for the account first, because filter and generator
			// instances are created from that account instance.
			IProfileAccount<? extends IBeanAttributes> profile = ComQuestAPI.getProfile(profileID).getAccountInstance(accountID);
			String[] fields = { "key", "description" };
			JSONResponseGrid response = new JSONResponseGrid();

			if (filterID != null) {
				@SuppressWarnings("unchecked")
				IProfileFilterAccount<? extends IBeanAttributes, ?, ? extends IBeanAttributes> filter = ((IProfileFilter) profile
						.getFilters().get(filterID)).getInstance(profile, new HashMap<String, Object>());
				// Records are the parameter definitions keyed by "key" and showing key and
				// description.
				response.setRecords(new ArrayList<>(filter.getParameters().values()), "key", fields);
			}
			else if (generatorID != null) {
				@SuppressWarnings("unchecked")
				IProfileGeneratorAccount<? extends IBeanAttributes, ?, ? extends IBeanAttributes> generator = ((IProfileGenerator) profile
						.getGenerators().get(generatorID)).getInstance(profile, new HashMap<String, Object>(), null);

				response.setRecords(new ArrayList<>(generator.getParameters().values()), "key", fields);
			}
			return response;

		}

		return null;

	}

	/**
	 * Lighter dependency grid with type, action, question and linked question ids, plus the same
	 * title and dependant question calculated fields as getFormQuestionDependencies. It sets no
	 * formID filter.
	 */
	@OnAJAX("questiondependencies")
	public JSONResponseDataSetGrid<QuestionDependency> getQuestionDependencies() throws DataSetException {
		List<String> fields = new ArrayList<>();
		fields.add(QuestionDependency.FK().question().ID());
		fields.add("type");
		fields.add("action");
		fields.add("id");
		JSONResponseDataSetGrid<QuestionDependency> response = new JSONResponseDataSetGrid<QuestionDependency>(dataService.getQuestionDependencyDataSet(), fields.toArray(new String[0]));
		response.setHandleRESTActions(true, true, true, true, null);
		response.addJoin(QuestionDependency.FK().question(), JoinType.NORMAL);
		response.addJoin(QuestionDependency.FK().question().questionPage(), JoinType.NORMAL);
		response.addJoin(QuestionDependency.FK().question().question(), JoinType.LEFT_OUTER_JOIN);
		response.addJoin(QuestionDependency.FK().question().question().questionPage(), JoinType.LEFT_OUTER_JOIN);
		response.addJoin(QuestionDependency.FK().questionDepQuestions(), JoinType.LEFT_OUTER_JOIN);
		response.setDistinctEntities(true);

		response.addCalculatedField("description", new QuestionDependencyQuestionTitleCalcField());
		response.addCalculatedField("dependantQuestions", new QuestionDependencyDependenciesCalcField());

		return response;
	}

	/**
	 * Returns account statistics from the rules layer. The account id is read from the raw
	 * "accountID" request parameter rather than the accountID field, and must be numeric.
	 */
	@OnAJAX("statsBO")
	public Map<String, String> getStatsBO() throws NumberFormatException, MissingContextException, DataSetException, RuleGroupException {
		return ComQuestRules.getInstance().getStats(Long.parseLong(context.getRequest().getParameter("accountID").toString()));
	}

	/**
	 * The survey monitor handlers delegate to the shared OpenSurveysProgressCache singleton, which
	 * builds the responses.
	 */
	@OnAJAX("surveymonitordatasurveysbydate")
	public IJSONResponse getSurveyMonitorSurveysByDateData() throws DataSetException, MissingContextException, RuleGroupException, ConfigurationException {
		return OpenSurveysProgressCache.getInstance().getSurveyMonitorSurveysByDateData();
	}

	@OnAJAX("surveymonitordataualgtotalscurso")
	public IJSONResponse getSurveyMonitorUALGSurveyTotalsCourseData() throws DataSetException, MissingContextException, RuleGroupException, ConfigurationException {
		// The institution code comes straight from the request, as a string or null, and is handed
		// to the cache.
		String cdInstituic = StringUtils.toStringOrNull(context.getRequest().getParameter("cd_instituic"));
		return OpenSurveysProgressCache.getInstance().getSurveyMonitorUALGSurveyTotalsCourseData(cdInstituic);
	}

	@OnAJAX("surveymonitordataualgtotals")
	public IJSONResponse getSurveyMonitorUALGSurveyTotalsData() throws DataSetException, MissingContextException, RuleGroupException, ConfigurationException {
		return OpenSurveysProgressCache.getInstance().getSurveyMonitorUALGSurveyTotalsData();
	}

	/**
	 * Read-only view of one target with its profile class, account, profile description and
	 * configuration summary. Returns null without targetID.
	 */
	@OnAJAX("targetdetails")
	public IJSONResponse getTargetDetails() throws DataSetException {
		if (targetID == null)
			return null;

		String[] fields = { "id", "description", Target.FK().accountProfile().PROFILECLASSID(), Target.FK().accountProfile().account().ID() };
		JSONResponseDataSetGrid<Target> response = new JSONResponseDataSetGrid<Target>(dataService.getTargetDataSet(), fields);
		response.setHandleRESTActions(true, false, false, false, null);
		response.addJoin(Target.FK().accountProfile(), JoinType.NORMAL);
		response.addFilter(new Filter("id", FilterType.EQUALS, targetID.toString()));

		response.addCalculatedField("profileDescription", new ProfileDescriptionCalcField(Target.FK().accountProfile().PROFILECLASSID(), context.getLanguage()));
		// The configuration summary takes the accountID parameter, which may be null in this
		// handler.
		response.addCalculatedField("configDesc", new TargetConfigurationCalcField(accountID, context.getLanguage()));

		return response;
	}

	/**
	 * Lists the account's targets that match a LIKE filter on internalKey with the literal
	 * "TARGET_LIST:ID=". Returns null without accountID.
	 */
	@OnAJAX("targetlisttargets")
	public IJSONResponse getTargetListTargets() throws DataSetException {
		if (accountID == null)
			return null;

		String[] fields = { "id", "description", Target.FK().accountProfile().account().ID() };
		JSONResponseDataSetGrid<Target> response = new JSONResponseDataSetGrid<Target>(dataService.getTargetDataSet(), fields);

		response.setHandleRESTActions(true, false, false, false, null);

		response.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);

		response.addFilter(new Filter(Target.FK().accountProfile().account().ID(), FilterType.EQUALS, accountID.toString()));
		response.addFilter(new Filter("internalKey", FilterType.LIKE, "TARGET_LIST:ID="));

		return response;
	}

	/**
	 * Editable grid of an account's targets, optionally narrowed to one profile class. On POST it
	 * resolves the account profile for the chosen class and can copy filters from an existing
	 * target. Returns null without accountID.
	 */
	@OnAJAX("targets")
	public IJSONResponse getTargets() throws DataSetException, ConfigurationException {

		if (accountID == null)
			return null;

		String[] fields = { "id", "description", Target.FK().accountProfile().PROFILECLASSID(), Target.FK().accountProfile().account().ID() };
		JSONResponseDataSetGrid<Target> response = new JSONResponseDataSetGrid<Target>(dataService.getTargetDataSet(), fields);

		response.setHandleRESTActions(true, true, true, true, null);
		response.addJoin(Target.FK().accountProfile(), JoinType.NORMAL);

		response.addFilter(new Filter(Target.FK().accountProfile().account().ID(), FilterType.EQUALS, accountID.toString()));

		// Blank or "-1" profileID means all profiles of the account.
		if (StringUtils.isNotBlank(profileID) && !("-1".equals(profileID)))
			response.addFilter(new Filter(Target.FK().accountProfile().PROFILECLASSID(), FilterType.EQUALS, profileID));

		response.addCalculatedField("profileDescription", new ProfileDescriptionCalcField(Target.FK().accountProfile().PROFILECLASSID(), context.getLanguage()));
		response.addCalculatedField("configDesc", new TargetConfigurationCalcField(accountID, context.getLanguage()));

		if (context.getRequest().getRestAction() == RESTAction.POST) {
			Map<String, String> params = response.getBeanAttributesFromJSONRequestBody(context);

			// The body carries a profile class id, but a target references an account profile, so
			// the class id is resolved to this account's AccountProfile. It must match one row; no
			// match leaves accountProfile null and fails on getId.
			Query<AccountProfile> queryAccountProfile = dataService.getAccountProfileDataSet().query()
					.equals(AccountProfile.FK().account().ID(), accountID.toString())
					.equals("profileClassId", params.get(Target.FK().accountProfile().PROFILECLASSID()));
			AccountProfile accountProfile = queryAccountProfile.singleValue();
			params.put(Target.FK().accountProfile().ID(), accountProfile.getId().toString());

			// The class id path and any posted id are removed so only stored attributes remain and
			// the record is inserted, not matched by id.
			params.remove(Target.FK().accountProfile().PROFILECLASSID());
			params.remove("id");

			String sourceTargetToCopyFrom = null;
			// A configDesc starting with the 11-character marker "«COPY_FROM:" names a source
			// target. The marker and the final character are cut off, so "«COPY_FROM:42»" gives
			// "42". Blank or "null" means no copy.
			if (params.get("configDesc") != null && params.get("configDesc").startsWith("«COPY_FROM:")) {
				String config = params.get("configDesc");
				sourceTargetToCopyFrom = config.substring(11, config.length() - 1);
				params.remove("configDesc");
				if (StringUtils.isBlank(sourceTargetToCopyFrom) || "null".equalsIgnoreCase(sourceTargetToCopyFrom))
					sourceTargetToCopyFrom = null;
			}

			if (sourceTargetToCopyFrom != null) {
				// The insert is run here, ahead of normal response handling, so the new target
				// exists and can be taken from the action response before the filters are copied.
				response.getResponse(context);
				Target newTarget = (Target) response.getActionResponse().getData();

				// Every filter of the source target is duplicated onto the new target with the
				// same class id and parameter list. A source with no filters copies nothing.
				Query<TargetFilter> queryfilters = dataService.getTargetFilterDataSet().query().equals(TargetFilter.FK().target() + ".id", sourceTargetToCopyFrom);
				for (TargetFilter filter : queryfilters.asList()) {
					TargetFilter newFilter = new TargetFilter();
					newFilter.setTarget(newTarget);
					newFilter.setFilterClassId(filter.getFilterClassId());
					newFilter.setParameterList(filter.getParameterList());
					newFilter = dataService.getTargetFilterDataSet().insert(newFilter);
				}
			}

		}

		return response;

	}

	/**
	 * Applies the posted JSON form tree (form, pages, questions, one level of inner questions) to
	 * the given form inside a transaction, and returns the saved form. Without a "json" request
	 * parameter nothing is changed and the given form is returned as is.
	 */
	private Form processChangesToForm(Form form) throws DataSetException {

		if (context.getRequest().getParameter("json") != null) {
			JSONObject jsonRepresentation = (JSONObject) JSONSerializer.toJSON(context.getRequest().getParameterRawValue("json"));

			// An id of 0 marks new records at every level of the tree.
			Long formId = jsonRepresentation.getLong("id");

			// POST must carry id 0, and PUT must carry the id of the loaded form; otherwise a
			// DataSetException is thrown before any write.
			if (context.getRequest().getRestAction() == RESTAction.POST && formId != 0)
				throw new DataSetException("Insert operation issued with a set ID. Not allowed!");

			if (context.getRequest().getRestAction() == RESTAction.PUT && !(form.getId().equals(jsonRepresentation.getLong("id"))))
				throw new DataSetException("Update operation issued with incoerent or inexistent ID. Not allowed!");

			// The whole tree is written in one transaction, committed at the end and rolled back
			// on any exception, so a failure partway leaves no partial form.
			dataService.getFormDataSet().getSession().beginTransaction();
			try {

			if (form == null)
				form = new Form();
			form.setTitle(jsonRepresentation.getString("title"));
			form.setAutoNumber(jsonRepresentation.getBoolean("autoNumber"));
			form.setAutoNumberTemplate(jsonRepresentation.getString("autoNumberTemplate"));
			// Single-character settings take the first character of the JSON string; an empty
			// string makes charAt throw and rolls the save back.
			form.setAutoNumberType(jsonRepresentation.getString("autoNumberType").charAt(0));
			form.setAutoNumberDynamic(jsonRepresentation.getBoolean("autoNumberDynamic"));
			form.setPageMode(jsonRepresentation.getString("pageMode").charAt(0));

			// The form is saved first so pages created below can reference it.
			form = updateOrInsert(form, dataService.getFormDataSet());

			JSONArray questionsPagesJsonArray = jsonRepresentation.getJSONArray("questionPages");

			for (int pageIndex = 0; pageIndex < questionsPagesJsonArray.size(); pageIndex++) {
				JSONObject pageJsonRepresentation = (JSONObject) questionsPagesJsonArray.get(pageIndex);

				Long pageId = pageJsonRepresentation.getLong("id");

				QuestionPage questionPage = null;

				// Pages with a non-zero id are matched against the form's loaded pages; an id not
				// found there, like id 0, produces a new page bound to this form.
				if (!(pageId.equals(0L))) {
					for (QuestionPage existingQuestionPage : form.getQuestionPages()) {
						if (existingQuestionPage.getId().equals(pageId))
							questionPage = existingQuestionPage;
					}
				}

				if (questionPage == null) {
					questionPage = new QuestionPage();
					questionPage.setForm(form);
				}

				// A page flagged forDeletion is deleted if it was persisted; a new page flagged
				// this way is never saved.
				if (pageJsonRepresentation.containsKey("forDeletion") && pageJsonRepresentation.getBoolean("forDeletion")) {
					if (questionPage.getId() != null)
						dataService.getQuestionPageDataSet().delete(questionPage.getId().toString());
				}
				else {
					questionPage.setTitle(pageJsonRepresentation.getString("title"));
					questionPage.setDescription(pageJsonRepresentation.getString("description"));
					questionPage.setPosition(pageJsonRepresentation.getLong("position"));

					// The page is saved before its questions so new questions can reference it.
					questionPage = updateOrInsert(questionPage, dataService.getQuestionPageDataSet());
				}

				// optJSONArray tolerates pages without a questions array; they keep their current
				// questions.
				JSONArray questionsJsonArray = pageJsonRepresentation.optJSONArray("questions");

				if (questionsJsonArray != null) {
					for (int questionIndex = 0; questionIndex < questionsJsonArray.size(); questionIndex++) {
						JSONObject questionJsonRepresentation = (JSONObject) questionsJsonArray.get(questionIndex);

						Long questionId = questionJsonRepresentation.getLong("id");

						Question question = null;

						// Questions are matched by id only among this page's loaded questions, so
						// a question moved from another page is treated as new here.
						if (!(questionId.equals(0L))) {
							for (Question existingQuestion : questionPage.getQuestions()) {
								if (existingQuestion.getId().equals(questionId))
									question = existingQuestion;
							}
						}

						if (question == null) {
							question = new Question();
							question.setQuestionPage(questionPage);
						}

						if (questionJsonRepresentation.containsKey("forDeletion") && questionJsonRepresentation.getBoolean("forDeletion")) {
							if (question.getId() != null)
								dataService.getQuestionDataSet().delete(question.getId().toString());
						}
						else {

							question.setTitle(questionJsonRepresentation.getString("title"));
							question.setDescription(questionJsonRepresentation.getString("description"));
							question.setTip(questionJsonRepresentation.getString("tip"));
							question.setHelp(questionJsonRepresentation.getString("help"));
							question.setType(questionJsonRepresentation.getString("type"));
							question.setTypeConfig(questionJsonRepresentation.getString("typeConfig"));
							question.setAutoFillExpression(questionJsonRepresentation.getString("autoFillExpression"));

							// Y/N flags are normalised through stringToYNChar: isActive defaults
							// to 'Y', the other flags to 'N', when the value is blank or not Y/N.
							question.setIsActive(stringToYNChar(questionJsonRepresentation.getString("isActive"), 'Y'));
							question.setIsMandatory(stringToYNChar(questionJsonRepresentation.getString("isMandatory"), 'N'));
							question.setIsReadonly(stringToYNChar(questionJsonRepresentation.getString("isReadonly"), 'N'));

							question.setAutoNumber(questionJsonRepresentation.getBoolean("autoNumber"));
							question.setAutoNumberIndentQuestions(questionJsonRepresentation.getBoolean("autoNumberIndentQuestions"));
							question.setAutoNumberShowParent(questionJsonRepresentation.getBoolean("autoNumberShowParent"));
							question.setAutoNumberUnindentLevels(questionJsonRepresentation.getLong("autoNumberUnindentLevels"));

							question.setStyle(questionJsonRepresentation.getString("style"));

							question.setIsValidateResponse(stringToYNChar(questionJsonRepresentation.getString("isValidateResponse"), 'N'));
							// Response counts are read as int and boxed as Long.
							question.setMinValidResponses(new Long(questionJsonRepresentation.getInt("minValidResponses")));
							question.setMaxValidResponses(new Long(questionJsonRepresentation.getInt("maxValidResponses")));

							question.setBusinessUid(questionJsonRepresentation.getString("businessUid"));
							// An explicit JSON null clears these fields instead of being read as a
							// string or number; limits pass through double into BigDecimal.
							question.setRegExpression(questionJsonRepresentation.get("regExpression") instanceof JSONNull ? null
									: questionJsonRepresentation.getString("regExpression"));
							question.setMinimumLimit(questionJsonRepresentation.get("minimumLimit") instanceof JSONNull ? null
									: BigDecimal.valueOf(questionJsonRepresentation.getDouble("minimumLimit")));
							question.setMaximumLimit(questionJsonRepresentation.get("maximumLimit") instanceof JSONNull ? null
									: BigDecimal.valueOf(questionJsonRepresentation.getDouble("maximumLimit")));

							question.setPosition(questionJsonRepresentation.getLong("position"));

							// A lov_id of 0 removes the list of values; any other value links it
							// by id without loading it.
							long lovID = questionJsonRepresentation.getLong("lov_id");

							if (lovID == 0)
								question.setLov(null);
							else
								question.setLovProxyFromId(lovID);

							// The question is saved before its inner questions so they can
							// reference it as parent.
							question = updateOrInsert(question, dataService.getQuestionDataSet());

							JSONArray innerQuestionsJsonArray = questionJsonRepresentation.optJSONArray("questions");

							if (innerQuestionsJsonArray != null) {
								for (int innerQuestionIndex = 0; innerQuestionIndex < innerQuestionsJsonArray.size(); innerQuestionIndex++) {
									JSONObject innerQuestionJsonRepresentation = (JSONObject) innerQuestionsJsonArray.get(innerQuestionIndex);

									Long innerQuestionId = innerQuestionJsonRepresentation.getLong("id");

									Question innerQuestion = null;

									// Inner questions are matched only among the current
									// question's children; a new one is bound to both this page
									// and this parent.
									if (!(innerQuestionId.equals(0L))) {
										for (Question existingInnerQuestion : question.getQuestions()) {
											if (existingInnerQuestion.getId().equals(innerQuestionId))
												innerQuestion = existingInnerQuestion;
										}
									}

									if (innerQuestion == null) {
										innerQuestion = new Question();
										innerQuestion.setQuestionPage(questionPage);
										innerQuestion.setQuestion(question);
									}

									if (innerQuestionJsonRepresentation.containsKey("forDeletion") && innerQuestionJsonRepresentation.getBoolean("forDeletion")) {
										if (innerQuestion.getId() != null)
											dataService.getQuestionDataSet().delete(innerQuestion.getId().toString());
									}
									else {

										// Inner questions get the same fields as top-level ones
										// except regular expression, limits and list of values,
										// which are not read from the JSON here.
										innerQuestion.setTitle(innerQuestionJsonRepresentation.getString("title"));
										innerQuestion.setDescription(innerQuestionJsonRepresentation.getString("description"));
										innerQuestion.setTip(innerQuestionJsonRepresentation.getString("tip"));
										innerQuestion.setHelp(innerQuestionJsonRepresentation.getString("help"));
										innerQuestion.setType(innerQuestionJsonRepresentation.getString("type"));
										innerQuestion.setTypeConfig(innerQuestionJsonRepresentation.getString("typeConfig"));
										innerQuestion.setAutoFillExpression(innerQuestionJsonRepresentation.getString("autoFillExpression"));

										innerQuestion.setIsActive(stringToYNChar(innerQuestionJsonRepresentation.getString("isActive"), 'Y'));
										innerQuestion.setIsMandatory(stringToYNChar(innerQuestionJsonRepresentation.getString("isMandatory"), 'N'));
										innerQuestion.setIsReadonly(stringToYNChar(innerQuestionJsonRepresentation.getString("isReadonly"), 'N'));

										innerQuestion.setAutoNumber(innerQuestionJsonRepresentation.getBoolean("autoNumber"));
										innerQuestion.setAutoNumberIndentQuestions(innerQuestionJsonRepresentation.getBoolean("autoNumberIndentQuestions"));
										innerQuestion.setAutoNumberShowParent(innerQuestionJsonRepresentation.getBoolean("autoNumberShowParent"));
										innerQuestion.setAutoNumberUnindentLevels(innerQuestionJsonRepresentation.getLong("autoNumberUnindentLevels"));

										innerQuestion.setStyle(innerQuestionJsonRepresentation.getString("style"));

										innerQuestion.setIsValidateResponse(stringToYNChar(innerQuestionJsonRepresentation.getString("isValidateResponse"), 'N'));
										innerQuestion.setMinValidResponses(new Long(innerQuestionJsonRepresentation.getInt("minValidResponses")));
										innerQuestion.setMaxValidResponses(new Long(innerQuestionJsonRepresentation.getInt("maxValidResponses")));

										innerQuestion.setBusinessUid(innerQuestionJsonRepresentation.getString("businessUid"));

										innerQuestion.setPosition(innerQuestionJsonRepresentation.getLong("position"));

										innerQuestion = updateOrInsert(innerQuestion, dataService.getQuestionDataSet());
									}
								}
							}
						}
					}
				}
			}
			// Commit happens only after every level has been written without error.
			dataService.getFormDataSet().getSession().getTransaction().commit();
			}
			catch (Exception e) {
				dataService.getFormDataSet().getSession().getTransaction().rollback();
				throw e;
			}
		}

		return form;
	}

	/**
	 * Synchronizes the dependency's associated questions with the given comma separated list of question IDs.
	 */
	private void processDependencyQuestions(QuestionDependency questionDependency, String dependantQuestions) throws DataSetException {
		// The posted ids become the working set; splitting an empty string gives one blank entry,
		// which is skipped on insert below.
		List<String> newSet = new ArrayList<String>(Arrays.asList(dependantQuestions.split(",")));
		List<String> toDelete = new ArrayList<String>();

		// Only on PUT are existing links compared. A link whose question is no longer listed is
		// queued for deletion; a listed one is removed from the set so it is not added again. With
		// links {5,7} and input "7,9", link 5 is deleted, 7 kept and 9 added.
		if (context.getRequest().getRestAction() == RESTAction.PUT) {
			for (QuestionDepQuestion existingQuestion : dataService.getQuestionDepQuestionDataSet().query()
					.equals(QuestionDepQuestion.FK().questionDependency().ID(), questionDependency.getId().toString()).asList()) {
				if (!newSet.contains(existingQuestion.getQuestion().getId().toString())) {
					toDelete.add(existingQuestion.getId().toString());
				}
				else {
					// remove drops a single occurrence, so an id listed twice leaves one copy to
					// be inserted.
					newSet.remove(existingQuestion.getQuestion().getId().toString());
				}
			}
		}

		for (String associationToDelete : toDelete) {
			dataService.getQuestionDepQuestionDataSet().delete(associationToDelete);
		}

		// Every remaining non-blank id gets a new association row pointing at this dependency.
		if (!(newSet.isEmpty())) {
			for (String newQuestionIDToAdd : newSet) {
				if (StringUtils.isNotBlank(newQuestionIDToAdd)) {
					QuestionDepQuestion newQuestionDepQuestion = new QuestionDepQuestion();
					newQuestionDepQuestion.setQuestionDependency(questionDependency);
					newQuestionDepQuestion.setQuestion(dataService.getQuestionDataSet().get(newQuestionIDToAdd));

					newQuestionDepQuestion = dataService.getQuestionDepQuestionDataSet().insert(newQuestionDepQuestion);
				}
			}
		}

		// On POST the new rows are flushed before the refresh, so the refresh can load them.
		if (context.getRequest().getRestAction() == RESTAction.POST)
			ComQuestFactory.getSession().flush();

		// The dependency is refreshed so its association collection reflects the inserts and
		// deletes made here before the caller reloads it.
		ComQuestFactory.getSession().refresh(questionDependency);
	}

	/**
	 * Maps a flag string to 'Y' or 'N' by its first character. Blank input, or a first character
	 * that is not an uppercase Y or N, gives defaultValue. "Yes" gives 'Y', while "no" or "true"
	 * give the default.
	 */
	private Character stringToYNChar(String value, Character defaultValue) {

		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}

		Character valueAsChar = value.charAt(0);

		if (valueAsChar != 'N' && valueAsChar != 'Y')
			valueAsChar = defaultValue;

		return valueAsChar;
	}

	/**
	 * Inserts the instance when it has no ID yet, otherwise updates it.
	 */
	private <T extends IBeanAttributes> T updateOrInsert(T instance, IDataSet<T> dataSet) throws DataSetException {
		// The id attribute is read through NumericUtils.toLong with nvl supplying 0 when it is
		// missing, and that value is compared with 0.
		if (NumericUtils.nvl(NumericUtils.toLong(instance.getAttribute("id")), 0).equals(0)) {
			// The id is set to null before insert so the placeholder 0 is not sent as the record
			// id.
			instance.setAttribute("id", null);
			return dataSet.insert(instance);
		}
		else {
			return dataSet.update(instance);
		}
	}

}
