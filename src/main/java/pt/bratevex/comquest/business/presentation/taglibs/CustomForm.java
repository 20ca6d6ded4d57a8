/*
 * Renders a survey form as HTML when its JSP tag ends. customDoEndTag loads the form definition
 * and the survey, walks pages and questions in position order, and appends generated field HTML to
 * dynamicFieldHTMLContent; that HTML ends up in dynamicFieldHTMLContentAgregated, which
 * getContentToInjectOnStart emits. Questions linked to generators are grouped into one block per
 * business key through addQuestionToForm, innerAddQuestionToForm and
 * addQuestionGeneratorChildRelatedQuestions, and every input is finally configured by
 * initializeDefinitionFromQuestion. All methods share one auto-number controller that is advanced
 * and indented as titles are produced, so the order of calls decides the numbers. In page mode
 * each page becomes a wizard step, and scripts are contributed for navigation buttons, per-page
 * validation and expanding or collapsing blocks.
 */
package pt.bratevex.comquest.business.presentation.taglibs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.presentation.taglibs.objects.AutoNumberType;
import pt.bratevex.comquest.business.presentation.taglibs.objects.CollapseExpandGenerator;
import pt.bratevex.comquest.business.presentation.taglibs.objects.CustomFormAutoNumberController;
import pt.bratevex.comquest.business.presentation.taglibs.objects.CustomFormInstance;
import pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance;
import pt.bratevex.comquest.config.ComQuestConfiguration;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.LovEntry;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionPage;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.AbstractWebUIJavascriptExtImpl;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.CSSDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ExtDependencyLibs;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.form.Form;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.HelpItem;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.WizardStepsDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputCheckDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputCheckListDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputComboDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputDateDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputFieldGroupDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputHTMLEditorDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputMemoDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputRadioDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputRadioGroupDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputTextDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.report.WizardStepDefinition;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Takes care of building the HTML code for a ComQuest custom form
 */
public class CustomForm extends Form {

	private static final long						serialVersionUID			= -8463477793363621636L;

	/**
	 * Instance bean responsible for holding the form instance/instance answers.
	 */
	protected ICustomFormInstance					formInstance				= null;

	/**
	 * JavaScript calls emitted as the body of the collapseAll function when an index exists. Only
	 * top-level radio-group generator blocks add one.
	 */
	List<String>									collapseFunctions			= new ArrayList<String>();

	/**
	 * JavaScript calls emitted as the body of the expandAll function. Unlike collapseFunctions,
	 * every radio-group generator block adds one, nested blocks included.
	 */
	List<String>									expandFunctions				= new ArrayList<String>();

	/**
	 * Passed to CollapseExpandGenerator for each radio-group generator block. It is true by
	 * default and is set back to true by cleanUp.
	 */
	private boolean									collapsibleGroups			= true;

	/**
	 * Number controller to restore when the next page starts.
	 */
	private CustomFormAutoNumberController			controllerBeforeLastPage	= null;

	/**
	 * IDs of the fields added to the current page.
	 */
	private List<String>							currentPageFieldNames;

	/**
	 * Defines the default layout to be used when generating
	 * {@link InputRadioDefinition} fields. The default value is horizontal.
	 */
	private String									defaultRadioFieldsLayout	= "horizontal";

	/**
	 * HTML of the page or block currently being built, which every question method appends to. In
	 * page mode closeCurrentPage turns it into a wizard step and starts a new buffer, so each step
	 * holds only its own page.
	 */
	private StringBuffer							dynamicFieldHTMLContent;

	/**
	 * Final form HTML returned through getContentToInjectOnStart. It collects content flushed
	 * before each page, the wizard HTML, and whatever remains in dynamicFieldHTMLContent at the
	 * end of customDoEndTag.
	 */
	private StringBuffer							dynamicFieldHTMLContentAgregated;

	/**
	 * Comma-separated DOM IDs that the wizard script enables only on the last step. For example,
	 * with "a,b" and three steps, both are enabled only when stepIndex == 2.
	 */
	private String									finishElementIDs;

	/**
	 * True only when the survey's group-as-one flag is 'Y' and the survey has exactly one
	 * generator of purpose 'S'. It then suppresses page headings and wizard steps, and answers
	 * without a business key fall back to the key and title of their survey instance.
	 */
	private boolean									groupAsOne;

	/**
	 * The single survey generator used when grouping as one.
	 */
	private TargetGenerator							groupAsOneGenerator			= null;

	/**
	 * Options of each LOV by LOV ID, filled on first use by getQuestionOptions so each list is
	 * queried once per tag use. cleanUp replaces it with an empty map.
	 */
	private Map<Long, LinkedHashMap<String, String>>	lovEntriesCache				= new HashMap<Long, LinkedHashMap<String, String>>();

	/**
	 * Holds the DOM ID of the DOM element that moves the wizard to the next step.
	 */
	private String									nextElementID;

	/**
	 * Current auto-number state. nextIndentLevel and previousIndentLevel return the controller
	 * that replaces this field, so each indent taken inside a question method is undone before the
	 * method returns, keeping later numbers at the intended level.
	 */
	private CustomFormAutoNumberController			numberController;

	/**
	 * Field IDs of each wizard page.
	 */
	private List<List<String>>						pageFieldNames				= new ArrayList<List<String>>();

	/**
	 * Holds the DOM ID of the DOM element that, when clicked, allows moving the
	 * wizard to the previous step when in page-by-page mode.
	 */
	private String									previousElementID;

	/**
	 * customDoEndTag sets this from the survey's indexForGenerators flag. When it is false, or the
	 * form is in page mode, the collected index is cleared before the expand and collapse
	 * functions could be emitted.
	 */
	private boolean									showGroupIndex				= false;

	/**
	 * Passed negated to CollapseExpandGenerator as the initial expanded state of radio-group
	 * generator blocks.
	 */
	private boolean									startCollapsed				= false;

	/**
	 * Recreated by each customDoEndTag run with ID name + "Wizard". In page mode it gets one step
	 * per closed page; when its step list is empty, no wizard HTML or wizard script is produced.
	 */
	private WizardStepsDefinition					wizardDefinition			= null;

	/**
	 * Records the field ID on the current page before the superclass registers the field, so each
	 * page's IDs are known when the validation script is built.
	 */
	@Override
	public void addFieldToForm(AbstractInputDefinition inputDefinition) {
		processNewField(inputDefinition);
		super.addFieldToForm(inputDefinition);
	}

	/**
	 * Same page tracking as the single-argument overload, for callers that state whether the field
	 * is a root field.
	 */
	@Override
	public void addFieldToForm(AbstractInputDefinition inputDefinition, boolean rootField) {
		processNewField(inputDefinition);
		super.addFieldToForm(inputDefinition, rootField);
	}

	/**
	 * Renders a Group question. It writes the group's optionally numbered h4 title and tip, adds
	 * every active answer of the inner questions in position order as simple fields of an
	 * InputFieldGroupDefinition, and then registers the group definition itself. With a business
	 * key, each inner question contributes only its single answer for that key, so the same group
	 * can be rendered once per generator block.
	 */
	protected void addGroupQuestionToForm(Question question, String businessKey) throws DataSetException, MissingContextException, RuleGroupException, ConfigurationException {
		ListDataSet<Question> innerQuestionsDataSet = new ListDataSet<Question>(Question.class, "id", new ArrayList<Question>(question.getQuestions()));
		// The inner questions are wrapped in a ListDataSet only so they can be sorted by position.
		List<Question> innerQuestions = innerQuestionsDataSet.query().sortBy("position").asList();
		
		String title = getQuestionAnswerProperty(question, null, "title");
		// The title takes its number here. The group definition is therefore initialised below
		// with numbering turned off, so the group does not take a second number.
		if (question.isAutoNumber()) {
			if (question.isAutoNumberReset()) {
				numberController.rememberOrRestoreCurrentNumberForID(question.getId());
			}
			
			// A reset-to value of null or 0 leaves the sequence alone. Any other value restarts
			// the sequence at that value before the title number is taken.
			if ((question.getAutoNumberResetTo() != null) && (question.getAutoNumberResetTo() != 0)) {
				numberController.resetNumberTo(question.getAutoNumberResetTo().intValue());
			}
			
			String numberPrefix = numberController.getNextNumberFormatedInType(question.isAutoNumberShowParent(), question.getAutoNumberResult());
			title = numberPrefix + title;
		}
		
		InputFieldGroupDefinition questionGroupDefinition = new InputFieldGroupDefinition(getFormManager());
		// This provisional ID names the title and tip elements. initializeDefinitionFromQuestion
		// later sets the final ID to the same text followed by the business-key variable name, so
		// form_question_7_ becomes, for example, form_question_7_ABC.
		questionGroupDefinition.setId(getName() + "_question_" + question.getId() + "_");
		
		String descrition = getQuestionAnswerProperty(question, null, "description");
		
		// A blank title produces empty text instead of an h4, but the Title element ID is still
		// registered below.
		dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), 
				StringUtils.isNotBlank(title) ? 
				"<h4 class='questionGroupTitle " + getCssClassForQuestionStyle(question.getStyle()) + "' id='" + questionGroupDefinition.getId() + "Title" + 
				"'>" + title + "</h4>" : 
				"", 
				null,
				true));
		
		// The tip is registered under its given ID plus "Tip", which differs from the ID passed to
		// getTip. Both IDs are attached to the group definition along with its fields.
		questionGroupDefinition.addHtmlElementId(questionGroupDefinition.getId() + "Title");
		
		if (StringUtils.isNotBlank(descrition)) {		
			dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getTip(descrition, null, questionGroupDefinition.getId() + "TitleDesc"));
			questionGroupDefinition.addHtmlElementId(questionGroupDefinition.getId() + "TitleDescTip");
		}
		
		// Inner questions are numbered one level deeper, optionally with their own number type.
		// The matching unindent follows the loop.
		if(question.isAutoNumberIndentQuestions()){
			numberController = numberController.nextIndentLevel();
			if(StringUtils.isNotBlank(StringUtils.toStringOrNull(question.getAutoNumberType()))){
				numberController.setNumberType(AutoNumberType.fromDBRepresentation(question.getAutoNumberType()));
			}
		}
		
		Question previousInnerQuestion=null;
		
		for (Question innerQuestion : innerQuestions) {
			List<Answer> answers;
	
			// Without a key, all answers of the inner question are shown. With a key, only the
			// answer for that key is shown, and in group-as-one mode the key is also passed as the
			// third argument.
			if (businessKey == null) {
				answers = getCustomFormInstance().getAnswers(innerQuestion);
			} else {
				answers = new ArrayList<Answer>();
				answers.add(getCustomFormInstance().getAnswer(innerQuestion, businessKey, groupAsOne ? businessKey : null));
			}
	
			for (Answer answer : answers) {
				boolean isActive = getIsEnabled(innerQuestion, answer);
				if (isActive) {
					// previousInnerQuestion moves only past active questions, so the spacing check
					// in addSimpleQuestionToForm looks at the last question actually rendered.
					questionGroupDefinition.getItems().addAll(addSimpleQuestionToForm(innerQuestion, previousInnerQuestion, answer, questionGroupDefinition));
					previousInnerQuestion=innerQuestion;
				}
			}
		}
		
		// The one-level indent opened for the inner questions is closed first. The optional
		// unindent or indent that follows affects only the next question's number.
		if(question.isAutoNumberIndentQuestions()){
			numberController = numberController.previousIndentLevel(1L);
		}
	
		if(question.isAutoNumberUnIndentNext()){
			numberController = numberController.previousIndentLevel(question.getAutoNumberUnindentLevels());
		}
	
		if(question.isAutoNumberIndentNext()){
			numberController = numberController.nextIndentLevel();
		}
		
		// A blank key becomes null, so the field ID gets no suffix.
		String businessKeyToVarName = StringUtils.isBlank(businessKey) ? null : toVarName(businessKey);
		// Numbering is disabled here (doNotProcessNumbering = true) because the title above
		// already took this question's number.
		addFieldToForm(initializeDefinitionFromQuestion(question, businessKeyToVarName, questionGroupDefinition, true));
	}

	/**
	 * Opens a page heading; it is called only when page titles are shown and does nothing when
	 * grouping as one. In page mode it first flushes the pending HTML and starts field tracking
	 * for the new page.
	 */
	private void addPageToForm(QuestionPage questionPage, pt.bratevex.comquest.model.data.Form customFormDefinition) {
		if (!groupAsOne) {
	
			if (Character.valueOf('P').equals(customFormDefinition.getPageMode())) {
	
				// Content written before this page is moved to the final output, so the wizard
				// step that closeCurrentPage builds contains only this page.
				dynamicFieldHTMLContentAgregated.append(dynamicFieldHTMLContent);
				dynamicFieldHTMLContent = new StringBuffer();
				
				// A new list starts field-ID tracking for this page; closeCurrentPage appends it
				// to pageFieldNames.
				currentPageFieldNames = new ArrayList<String>();
			}
	
			String numberPrefix = "";
			
			// Restores the controller saved before the previous numbered page. This drops any
			// indent that page left open, so the next page number continues at page level.
			if (controllerBeforeLastPage != null) {
				numberController = controllerBeforeLastPage;
			}
			
			if (questionPage.isAutoNumber()) {
				
				// The controller is saved before this page's indent, so the next page resumes from
				// it.
				controllerBeforeLastPage = numberController;
				
				// Page numbers are always formatted with parent numbering (true).
				numberPrefix = numberController.getNextNumberFormatedInType(true, questionPage.getAutoNumberResult());
				
				if(questionPage.isAutoNumberIndentQuestions()){
					numberController = numberController.nextIndentLevel();
					if(StringUtils.isNotBlank(StringUtils.toStringOrNull(questionPage.getAutoNumberType()))){
						numberController.setNumberType(AutoNumberType.fromDBRepresentation(questionPage.getAutoNumberType()));
					}
				}
			}
	
			dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), 
					"<h3>" + numberPrefix + questionPage.getTitle() + "</h3>", 
					questionPage.getDescription(),
					true));		
		}
	}
	
	/**
	 * Adds the questions of the child generators that relate to the given parent business key.
	 * @param profile
	 * @param question
	 * @param childGroupQuestions
	 * @param questionBusinessKey
	 * @throws DefinitionClassNotAnnotated
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws RuleGroupException
	 * @throws ConfigurationException
	 */
	public void addQuestionGeneratorChildRelatedQuestions(IProfile<? extends IBeanAttributes> profile, Question question,
			Map<String, List<Question>> childGroupQuestions, String questionBusinessKey) throws DefinitionClassNotAnnotated,
			MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		
		// The parent generator is the first generator linked to the question, or the single
		// group-as-one generator when the question has no linked generator.
		String parentQuestionGeneratorID;
		if (question.getSurveyGeneratorQuestions().isEmpty()) {
			parentQuestionGeneratorID = groupAsOneGenerator.getGeneratorClassId();
		} else {
			parentQuestionGeneratorID = question.getSurveyGeneratorQuestions().iterator().next().getTargetGenerator().getGeneratorClassId();
		}
		// This is looked up by class ID among the profile's generators. Passing it on lets child
		// answers be mapped back and compared with this parent's business key.
		IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> parentQuestionGenerator = profile.getGenerators().get(parentQuestionGeneratorID);
		
		
		// Each child generator's questions are rendered as one unit. The first question leads, the
		// rest go along as its same-group questions, and everything is filtered to
		// questionBusinessKey. customDoEndTag creates a list only when it adds a question to it,
		// so get(0) has an element.
		for (Map.Entry<String, List<Question>> childGroup : childGroupQuestions.entrySet()) {
			
			Question previousQuestion = null;
			
			// Get the child profile generator
			IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> childQuestionGenerator = profile.getGenerators().get(childGroup.getKey());
			
			// Process question list
			Question firstQuestion = childGroup.getValue().get(0);
			// childGroupQuestions and pageQuestionsProcessed are null here, so nesting stops after
			// one child level.
			addQuestionToForm(
					profile, firstQuestion, previousQuestion, 
					childGroup.getValue().subList(1, childGroup.getValue().size()), 
					null, null, 
					questionBusinessKey, parentQuestionGenerator, childQuestionGenerator);
			previousQuestion = firstQuestion;
		}
	}

	/**
	 * Adds a question specification to the form.
	 * 
	 * @param profile
	 * @param question
	 * @param sameGroupQuestions
	 *            - List of questions that belong to the same generator, so that
	 *            they are displayed in the same block as this question
	 * @param childGroupQuestions
	 *            - Questions of the child generators of the current generator, by generator ID
	 * @param pageQuestionsProcessed - List of questions that were already processed
	 * @param previousQuestion
	 *            Previous question that has been added, leave to null if none, and is used for
	 *            determining if extra blank space should be added for making the question layout
	 *            more friendly.
	 * @throws MissingContextException
	 * @throws DataSetException
	 */
	@SuppressWarnings("unchecked")
	protected void addQuestionToForm(IProfile<? extends IBeanAttributes> profile, Question question,
			Question previousQuestion, List<Question> sameGroupQuestions, 
			Map<String, List<Question>> childGroupQuestions, List<Question> pageQuestionsProcessed,
			String parentBusinessKey, IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> parentGenerator, 
			IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> childGenerator) throws DataSetException,
			MissingContextException, RuleGroupException, DefinitionClassNotAnnotated, ConfigurationException {
		// The answers are fetched for the parent key and generators. At page level all three
		// arguments are null.
		List<Answer> answers = getCustomFormInstance().getAnswers(question, parentBusinessKey, parentGenerator, childGenerator); // this question can be related to parent generator or not
		
		if (sameGroupQuestions == null) {
			sameGroupQuestions = new ArrayList<Question>();
		}
		
		// Same-group answers are fetched once up front, so each business-key block can pick its
		// matching answer without another query.
		Map<Question, List<Answer>> answersForSameGroupQuestions = new HashMap<Question, List<Answer>>();
		if (!sameGroupQuestions.isEmpty()) {
			for (Question sameGroupQuestion : sameGroupQuestions) {
				answersForSameGroupQuestions.put(sameGroupQuestion, getCustomFormInstance().getAnswers(sameGroupQuestion, parentBusinessKey, parentGenerator, childGenerator));
			}
		}
		
		// Per-key blocks are needed for top-level questions when grouping as one, or for
		// generator-linked questions when a survey instance exists.
		boolean hasGeneratorsToProcess = 
				( (question.getQuestion() == null) && groupAsOne ) || 
				( (! question.getSurveyGeneratorQuestions().isEmpty()) && (getCustomFormInstance().getSurveyInstanceID() != null) );
		
		// Groups and radio groups without answers are still displayed, with an empty answer
		if (answers.isEmpty() && ("Group".equalsIgnoreCase(question.getType()) || "RadioGroup".equalsIgnoreCase(question.getType())) ) {
			// A placeholder answer makes the loop run once. The group then still reaches
			// innerAddQuestionToForm, which for generator groups expands the business keys from
			// the inner answers.
			answers.add(new Answer());
		}
			
		for (Answer answer : answers) {
	
			boolean isActive = getIsEnabled(question, answer);
			if (isActive) {
				
				String businessTitle = answer.getBusinessTitle();
				String businessKey = answer.getBusinessKey();
				
				// In group-as-one mode, top-level answers without a key use their survey
				// instance's key and title, so each survey instance gets its own block.
				if ( groupAsOne && (question.getQuestion() == null) && StringUtils.isBlank(businessKey)	&& answer.getSurveyInstance() != null) {
					businessTitle = answer.getSurveyInstance().getTitle();
					businessKey = answer.getSurveyInstance().getBusinessKey();
				}
					
				// The block wrapper opens only when the answer has a title, and the same condition
				// closes it after the nested questions, which keeps the divs balanced.
				if (hasGeneratorsToProcess && StringUtils.isNotBlank(businessTitle) ) {
					dynamicFieldHTMLContent.append("<div><div id=\"BlockFor_"+ toVarName(businessKey) + "\" class=\"generatorBlock\">");
					
					dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), 
					"<h5 class='questionGeneratorTitle'>" + businessTitle + "</h5>", 
					null,
					false));					
				}
					
				innerAddQuestionToForm(profile, question, previousQuestion, answer, hasGeneratorsToProcess, sameGroupQuestions, childGroupQuestions,
						answersForSameGroupQuestions, parentBusinessKey, parentGenerator, childGenerator);
					
				if (hasGeneratorsToProcess && StringUtils.isNotBlank(businessTitle) ) {
					// Add the questions of the same generator that have the same business key
					for (Question sameGroupQuestion : sameGroupQuestions) {
						
						// For nested group types, a synthetic answer carrying the block key makes
						// innerAddQuestionToForm render the group for that key only.
						if ("RadioGroup".equals(sameGroupQuestion.getType()) || "Group".equals(sameGroupQuestion.getType())) {
							Answer sameGroupAnswer = new Answer();
							sameGroupAnswer.setQuestion(sameGroupQuestion);
							sameGroupAnswer.setBusinessKey(businessKey);
							innerAddQuestionToForm(profile, sameGroupQuestion, previousQuestion, sameGroupAnswer, hasGeneratorsToProcess, null, null, null,
									parentBusinessKey, parentGenerator, childGenerator);
						} else if (StringUtils.isNotBlank(businessKey)) {
							// For other types, the first answer whose key equals the block key is
							// rendered and the search stops. In group-as-one mode, keyless
							// top-level answers are compared by their survey instance key.
							// Example: block key "K1" with answers keyed "K0" and "K1" renders
							// only the "K1" answer.
							for (Answer sameGroupAnswer : answersForSameGroupQuestions.get(sameGroupQuestion)) {
								String sameGroupAnswerBusinessKey = sameGroupAnswer.getBusinessKey();
								if (groupAsOne && (sameGroupQuestion.getQuestion() == null) && StringUtils.isBlank(sameGroupAnswer.getBusinessKey())) {
									sameGroupAnswerBusinessKey = sameGroupAnswer.getSurveyInstance().getBusinessKey();
								}
								if (StringUtils.nvl(businessKey, "").equals(sameGroupAnswerBusinessKey)) {
									innerAddQuestionToForm(profile, sameGroupQuestion, previousQuestion, sameGroupAnswer, hasGeneratorsToProcess, null, null, null,
											parentBusinessKey, parentGenerator, childGenerator);
									break;
								}
							}
						}
					}
						
					// Add the questions of the child generators related to this business key
					if ((childGroupQuestions != null) && (!childGroupQuestions.isEmpty())) {
						// Questions of child generators are nested inside this block and limited
						// to children of businessKey.
						addQuestionGeneratorChildRelatedQuestions(profile, question, childGroupQuestions, businessKey);
					}
					
					if (StringUtils.isNotBlank(businessTitle)) {
						dynamicFieldHTMLContent.append("</div></div>");
					}
				}
			}
		}
	}

	/**
	 * Renders a RadioGroup question: an h4 title, an optional tip, and one radio per active
	 * inner-question answer, all sharing the group's options. Nothing is rendered when the type
	 * config is blank. With a business key, the group ID gets the key's variable name and each
	 * inner question uses its answer for that key.
	 */
	protected void addRadioGroupQuestionToForm(Question question, String businessKey) throws DataSetException, MissingContextException, RuleGroupException, ConfigurationException {
		
		if (StringUtils.isNotBlank(question.getTypeConfig())) {

			String title = getQuestionAnswerProperty(question, null, "title");
			if (question.isAutoNumber()) {
				if (question.isAutoNumberReset()) {
					numberController.rememberOrRestoreCurrentNumberForID(question.getId());
				}
				
				if ((question.getAutoNumberResetTo() != null) && (question.getAutoNumberResetTo() != 0)) {
					numberController.resetNumberTo(question.getAutoNumberResetTo().intValue());
				}
				
				String numberPrefix = numberController.getNextNumberFormatedInType(question.isAutoNumberShowParent(), question.getAutoNumberResult());
				title = numberPrefix + title;
			}
	
			String descrition = getQuestionAnswerProperty(question, null, "description");
			String businessKeyToVarName = null;
			
			InputRadioGroupDefinition radioGroupDef = new InputRadioGroupDefinition(getFormManager());
			// Options come from the question's LOV when it has one, otherwise from the type config
			// (see getQuestionOptions).
			radioGroupDef.setOptions(Option.mapToOptions(getQuestionOptions(question)));
			radioGroupDef.setBorder(false);
			radioGroupDef.setLegend(false);
			radioGroupDef.setId(getName() + "_question_" + question.getId() + "_");
			if (StringUtils.isNotBlank(businessKey)) {
				businessKeyToVarName = toVarName(businessKey);
				// Example: a key of "A-1" turns ID name_question_5_ into name_question_5_A1.
				radioGroupDef.setId(radioGroupDef.getId() + StringUtils.nvl(businessKeyToVarName, ""));
			}
	
			dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), 
					"<h4 class='questionRadioGroupTitle " + getCssClassForQuestionStyle(question.getStyle()) + "' id='" + radioGroupDef.getId() + "Title'>" + title + "</h4>", 
					null,
					true));
			
			radioGroupDef.addHtmlElementId(radioGroupDef.getId() + "Title");
			
			if (StringUtils.isNotBlank(descrition)) {		
				dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getTip(descrition, null, radioGroupDef.getId() + "TitleDesc"));	
				radioGroupDef.addHtmlElementId(radioGroupDef.getId() + "TitleDescTip");
			}
	
			ListDataSet<Question> innerQuestionsDataSet = new ListDataSet<Question>(Question.class, "id", new ArrayList<Question>(question.getQuestions()));
			
			// Inner radios are numbered one level deeper. The indent is undone right after the
			// loop.
			if(question.isAutoNumberIndentQuestions()){
				numberController = numberController.nextIndentLevel();
				if(StringUtils.isNotBlank(StringUtils.toStringOrNull(question.getAutoNumberType()))){
					numberController.setNumberType(AutoNumberType.fromDBRepresentation(question.getAutoNumberType()));
				}
			}
			
			for (Question innerQuestion : innerQuestionsDataSet.query().sortBy("position").asList()) {
				List<Answer> answers;
	
				if (businessKey == null) {
					answers = getCustomFormInstance().getAnswers(innerQuestion);
				} else {
					answers = new ArrayList<Answer>();
					answers.add(getCustomFormInstance().getAnswer(innerQuestion, businessKey, groupAsOne ? businessKey : null));
				}
	
				for (Answer answer : answers) {
	
					boolean isActive = getIsEnabled(innerQuestion, answer);
					if (isActive) {
						InputRadioDefinition innerRadioDef = new InputRadioDefinition(getFormManager());
						// The radio is linked to the group before initialisation, so it is
						// generated as part of the group.
						innerRadioDef.setRadioGroupDefinition(radioGroupDef);
						innerRadioDef = (InputRadioDefinition) initializeDefinitionFromQuestion(innerQuestion, answer, innerRadioDef);
						
						radioGroupDef.getItems().add(innerRadioDef);
						
						// A radio that is not mandatory can be cleared. This must follow
						// initialisation, which sets the mandatory flag.
						innerRadioDef.setAllowClear(! innerRadioDef.isMandatoryField());
		
						// Each answer can bring its own CSS class, on-load script and libraries.
						generatePageContributionsForAnswer(answer);
					}
				}
			}
			
			if(question.isAutoNumberIndentQuestions()){
				numberController = numberController.previousIndentLevel(1L);
			}
		
			if(question.isAutoNumberUnIndentNext()){
				numberController = numberController.previousIndentLevel(question.getAutoNumberUnindentLevels());
			}
		
			if(question.isAutoNumberIndentNext()){
				numberController = numberController.nextIndentLevel();
			}
			
			// The title and description are blanked while the group definition is built, so its
			// label does not repeat the h4 above. Both are restored afterwards so the Question
			// bean is left unchanged.
			String bkTitle = question.getTitle();
			String bkdescription = question.getDescription();
			question.setTitle(null);
			question.setDescription(null);
			
			// Numbering is off because the title above already took this question's number.
			addFieldToForm(initializeDefinitionFromQuestion(question, businessKeyToVarName, radioGroupDef, true));
			
			question.setTitle(bkTitle);
			question.setDescription(bkdescription);
		}
	}

	/**
	 * Builds the inputs for one non-group question, with non-blank answer values overriding the
	 * question's own values. Each definition's HTML is appended and the definition is registered;
	 * the list of created definitions is returned so a parent group can hold them. Unknown types,
	 * and Radio or ComboBox questions without options, produce no input.
	 */
	protected List<AbstractInputDefinition> addSimpleQuestionToForm(Question question, Question previousQuestion, Answer answer,
			InputFieldGroupDefinition parentQuestionGroup) throws DataSetException, MissingContextException,
			RuleGroupException, ConfigurationException {
		getQuestionAnswerPropertyAsBoolean(question, answer, "isMandatory");
		boolean isReadonly = getQuestionAnswerPropertyAsBoolean(question, answer, "isReadonly");
		String title = getQuestionAnswerProperty(question, answer, "title");
		String descrition = getQuestionAnswerProperty(question, answer, "description");
		
		List<AbstractInputDefinition> addedInputDefinitions = new ArrayList<AbstractInputDefinition>();
	
		generatePageContributionsForAnswer(answer);
	
		if (("Text".equalsIgnoreCase(question.getType()) || "Number".equalsIgnoreCase(question.getType()))
				&& (previousQuestion != null) && "CheckList".equalsIgnoreCase(previousQuestion.getType())) {
			// A Text or Number question that follows a CheckList gets a padded spacer carrying the
			// description.
			dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), "<span class='paddingTop20'>&nbsp;</span>", descrition, false));
		}
	
		// StaticHTML shows its description as raw HTML and creates no input.
		if ("StaticHTML".equalsIgnoreCase(question.getType())) {
			if (StringUtils.isNotBlank(descrition)) {
				dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(
					this, getFormManager(), "<div>" + descrition + "</div>", null, false));
			}
		} else if ("Text".equalsIgnoreCase(question.getType())
			|| "RichText".equalsIgnoreCase(question.getType())) {
	
			// The size is taken from the larger of the minimum and maximum limits, with null
			// counting as 0. Example: min 50 and max 500 give 500, which is wide and tall but not
			// very tall, so the memo gets 140 columns and 10 rows. No limits give 100 columns and
			// 2 rows.
			Integer largerValue = (question.getMinimumLimit() != null ? question.getMinimumLimit().intValue() : 0);
		
			largerValue = (question.getMaximumLimit() == null ? largerValue : (question.getMaximumLimit().intValue() > largerValue ? question.getMaximumLimit().intValue()
					: largerValue));
	
			boolean wide = largerValue > 100;
			boolean tall = largerValue > 300;
			boolean veryTall = largerValue > 1000;
	
			if ("RichText".equalsIgnoreCase(question.getType())) {
	
				// Rich text ignores the computed size and always gets a fixed-size editor with the
				// basic toolbar.
				InputHTMLEditorDefinition def = new InputHTMLEditorDefinition(getFormManager());
				def.setFieldGroupDefinition(parentQuestionGroup);
				def.setBasicToolbar(true);
				def.setWidth("610");
				def.setHeight(200);
				addedInputDefinitions.add(initializeDefinitionFromQuestion(question, answer, def));
			} else {
	
				InputMemoDefinition def = new InputMemoDefinition(getFormManager());
				def.setFieldGroupDefinition(parentQuestionGroup);
				def.setCols(wide ? 140 : 100);
				def.setRows(veryTall ? 15: (tall ? 10 : 2));
				def.setRichMode(false);
				addedInputDefinitions.add(initializeDefinitionFromQuestion(question, answer, def));
	
			}
	
		} else if ("Number".equalsIgnoreCase(question.getType())) {
			InputTextDefinition def = new InputTextDefinition(this);
			def.setFieldGroupDefinition(parentQuestionGroup);		
			addedInputDefinitions.add(initializeDefinitionFromQuestion(question, answer, def));
	
		} else if ("Check".equalsIgnoreCase(question.getType())) {
			addedInputDefinitions.add(
					initializeDefinitionFromQuestion(question, answer, 
					new InputCheckDefinition(this).setFieldGroupDefinition(parentQuestionGroup)));
		} else if ("Date".equalsIgnoreCase(question.getType())) {
			addedInputDefinitions.add(initializeDefinitionFromQuestion(question, answer, 
					new InputDateDefinition(this).setFieldGroupDefinition(parentQuestionGroup)));
		} else if ("Radio".equalsIgnoreCase(question.getType()) || "ComboBox".equalsIgnoreCase(question.getType())) {
	
			Map<String, String> options = getQuestionOptions(question);
			// Radio and ComboBox questions without options render nothing.
			if (!options.isEmpty()) {
	
				if ("Radio".equalsIgnoreCase(question.getType())) {
					InputRadioDefinition radioDef = new InputRadioDefinition(getFormManager());
					radioDef.setFieldGroupDefinition(parentQuestionGroup);
					radioDef.setOptions(Option.mapToOptions(options));
					radioDef.setLayout(getDefaultRadioFieldsLayout());
					addedInputDefinitions.add(initializeDefinitionFromQuestion(question, answer, radioDef));
	
					// A radio that is not mandatory can be cleared; this reads the flag that
					// initialisation has just set.
					radioDef.setAllowClear(! radioDef.isMandatoryField());
	
				} else if ("ComboBox".equalsIgnoreCase(question.getType())) {
					InputComboDefinition comboDef = new InputComboDefinition(getFormManager());
					comboDef.setFieldGroupDefinition(parentQuestionGroup);
					comboDef.setOptions(Option.mapToObjectOptions(options));
					addedInputDefinitions.add(initializeDefinitionFromQuestion(question, answer, comboDef));
	
					// A combo that is not mandatory gets an empty entry.
					comboDef.setAddNull(!comboDef.isMandatoryField());
	
				}
			}
	
		} else if ("CheckList".equalsIgnoreCase(question.getType())) {
			// A checklist is rendered only when its type config lists the options.
			if (StringUtils.isNotBlank(question.getTypeConfig())) {
	
				// The checklist title takes the number. Each check below is created with numbering
				// disabled, so the options are not numbered.
				String numberPrefix = (! question.isAutoNumber() ? "" : numberController.getNextNumberFormatedInType(question.isAutoNumberShowParent(), question.getAutoNumberResult()));
				title = numberPrefix + title;

				dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), 
						"<h4 class='questionGroupTitle " + getCssClassForQuestionStyle(question.getStyle()) + "'>" + title + "</h4>", descrition,false));
				
				int index = 1;
				
				if(question.isAutoNumberIndentQuestions()){
					numberController = numberController.nextIndentLevel();
					if(StringUtils.isNotBlank(StringUtils.toStringOrNull(question.getAutoNumberType()))){
						numberController.setNumberType(AutoNumberType.fromDBRepresentation(question.getAutoNumberType()));
					}
				}
				
				InputCheckListDefinition checkListDef = new InputCheckListDefinition(getFormManager());
				// Limits apply only when positive. For example, a minimum of 0 sets no minimum
				// selection.
				if ((question.getMinimumLimit() != null) && (question.getMinimumLimit().signum() > 0)) {
					checkListDef.setMinimumSelections(question.getMinimumLimit());
				}
				if ((question.getMaximumLimit() != null) && (question.getMaximumLimit().signum() > 0)) {
					checkListDef.setMaximumSelections(question.getMaximumLimit());
				}
				
				// Options are separated by "|||" and parameters by "###", and the first parameter
				// is the label. Example: "Red###x|||Blue" for question 12 and answer 34 yields
				// checks labelled "Red" and "Blue" with field IDs 12_1_34 and 12_2_34.
				for (String optionDef : question.getTypeConfig().split("\\|\\|\\|")) {
					
					String[] optionDefParams = optionDef.split("###");
					
					// Each check is not mandatory, shares the question's read-only flag, has no
					// description, tip or help, and follows the question's indent flag for indent
					// handling.
					InputCheckDefinition checkDefinition = (InputCheckDefinition) initializeDefinitionFromQuestion(question, 
							new InputCheckDefinition(getFormManager()).setFieldGroupDefinition(parentQuestionGroup),
							question.getId().toString() + "_"+ Integer.toString(index++) + "_" + StringUtils.nvl(StringUtils.toStringOrNull(answer.getId()),""),
							optionDefParams[0], null, null, null, false, isReadonly, question.isAutoNumberIndentQuestions(), false);
					checkListDef.addCheck(checkDefinition);
					
					addedInputDefinitions.add(checkDefinition);
				}
				
				// The checks are already in the output. The checklist's own HTML is added only
				// when the configuration asks for unchecked boxes to be disabled once the limit is
				// exceeded.
				if (ComQuestConfiguration.getInstance().getCheckListDisableUncheckedWhenLimitIsExceeded()) {
					dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getCheckList(this, getFormManager(), checkListDef));
				}
				
				if(question.isAutoNumberIndentQuestions()){
					numberController = numberController.previousIndentLevel(1L);
				}
				
				if(question.isAutoNumberUnIndentNext()){
					numberController = numberController.previousIndentLevel(question.getAutoNumberUnindentLevels());
				}
				
				if(question.isAutoNumberIndentNext()){
					numberController = numberController.nextIndentLevel();
				}
			}
		}
		
		return addedInputDefinitions;
	}

	/**
	 * Resets the per-use state so the tag instance can be reused. The HTML buffers and the wizard
	 * definition are recreated at the start of customDoEndTag instead.
	 */
	@Override
	public void cleanUp() {
		formInstance = null;
		defaultRadioFieldsLayout = "horizontal";

		numberController = null;
		controllerBeforeLastPage= null;
		previousElementID = null;
		nextElementID = null;
		finishElementIDs = null;

		pageFieldNames = new ArrayList<List<String>>();

		collapseFunctions = new ArrayList<String>();
		expandFunctions = new ArrayList<String>();
		collapsibleGroups = true;
		startCollapsed = false;
		showGroupIndex = false;
		groupAsOne = false;
		groupAsOneGenerator = null;
		
		lovEntriesCache = new HashMap<Long, LinkedHashMap<String, String>>();
	
		super.cleanUp();
	}

	/**
	 * Turns the content built for the page into a wizard step, keyed by page ID and titled with
	 * the page title; this happens only in page mode when not grouping as one. addPageToForm sets
	 * a field list for every page it opens under the same conditions, so pageFieldNames stays
	 * aligned with the steps.
	 */
	private void closeCurrentPage(QuestionPage questionPage, pt.bratevex.comquest.model.data.Form customFormDefinition) {
		if (!groupAsOne) {
			if (Character.valueOf('P').equals(customFormDefinition.getPageMode())) {
				WizardStepDefinition newStep = new WizardStepDefinition(
						questionPage.getId().toString(), 
						dynamicFieldHTMLContent.toString());
				newStep.setTitle(questionPage.getTitle());
				
				wizardDefinition.getSteps().add(newStep);
				if (currentPageFieldNames != null) {
					pageFieldNames.add(currentPageFieldNames);
				}
				// A new buffer keeps this page's HTML out of the next step.
				dynamicFieldHTMLContent = new StringBuffer();
			}
		}
	}

	/**
	 * Builds the whole form before handing over to the superclass. It loads the survey settings,
	 * renders every page, and then adds wizard or button scripts and the index functions. If the
	 * survey fails to load, the error is logged and the form has no questions; if a single
	 * question fails, the error is logged and rendering continues.
	 */
	@Override
	protected void customDoEndTag() throws JspException
	{
		// The live filter is turned off before the form is built.
		setLiveFilter(false);

		pt.bratevex.comquest.model.data.Form customFormDefinition = null;
		groupAsOne = false;
		// The buffers and the wizard are recreated on each run, so nothing from a previous use
		// leaks into this render.
		dynamicFieldHTMLContentAgregated = new StringBuffer();
		dynamicFieldHTMLContent = new StringBuffer();
		wizardDefinition = new WizardStepsDefinition(getName() + "Wizard");
		getContributions().addContribution(new CSSDocumentContribution("comquestAPICSS", "css/css_comquest.css"));
		setCssClass("comquestSurveyForm");

		try
		{
			if (getCustomFormInstance() != null)
			{
				customFormDefinition = getCustomFormInstance().getFormDefinition();
				// Generators are joined with a left outer join, so surveys without generators
				// still load.
				Query<Survey> querySurvey = Survey.getDataSetInstance().query().addJoin(Survey.FK().targetGenerators(), JoinType.LEFT_OUTER_JOIN);
				// The survey is found through the survey instance when one is known, otherwise
				// through the form.
				if (getCustomFormInstance().getSurveyInstanceID() != null)
				{
					querySurvey.equals(Survey.FK().surveyInstances().ID(), StringUtils.toStringOrNull(getCustomFormInstance().getSurveyInstanceID()));
				}
				else
				{
					querySurvey.equals(Survey.FK().form().ID(), StringUtils.toStringOrNull(getCustomFormInstance().getFormID()));
				}
				Survey survey = querySurvey.singleValue();
				setShowGroupIndex(new Character('Y').equals(survey.getIndexForGenerators()));

				groupAsOne = (new Character('Y').equals(survey.getGroupAsOne()));
				// Make sure that there is only one generator of purpose == 'S'
				if (groupAsOne)
				{
					groupAsOneGenerator = null;
					boolean moreThanOneSurveyGenerator = false;
					// The loop stops at the second 'S' generator. Zero such generators, or more
					// than one, turn grouping as one off. Example: purposes S, T, S give
					// moreThanOneSurveyGenerator = true, so groupAsOne becomes false.
					for (TargetGenerator generator : survey.getTargetGenerators())
					{
						if (new Character('S').equals(generator.getGeneratorPurpose()))
						{
							if (groupAsOneGenerator != null)
							{
								moreThanOneSurveyGenerator = true;
								break;
							}
							groupAsOneGenerator = generator;
						}
					}
					if ((groupAsOneGenerator == null) || moreThanOneSurveyGenerator)
					{
						groupAsOne = false;
						groupAsOneGenerator = null;
					}
				}
			}

		}
		catch (DataSetException e)
		{
			new BusinessException("Error generating the DIF custom form", e).addToExceptionContext(getStageInstance().getContext()).log(LogLevel.WARN);
		}
		catch (MissingContextException e)
		{
			new BusinessException("Error generating the DIF custom form", e).addToExceptionContext(getStageInstance().getContext()).log(LogLevel.WARN);
		}
		catch (RuleGroupException e)
		{
			new BusinessException("Error generating the DIF custom form", e).addToExceptionContext(getStageInstance().getContext()).log(LogLevel.WARN);
		}

		if (customFormDefinition != null)
		{
			try
			{
				// Page titles are shown when the configuration allows them for a single page or
				// when there are several pages. With one page and the flag off, they are shown
				// only if numbering is active and the first page is numbered.
				boolean showPageTitles = (ComQuestConfiguration.getInstance().getShowPagesWhenOnlyOneExists() || (customFormDefinition.getQuestionPages().size() > 1));
				numberController = new CustomFormAutoNumberController();
				// Numbers are generated only when the form's numbering is dynamic.
				numberController.setDoNotGenerateNumbers(! customFormDefinition.isAutoNumberDynamic());
				numberController.setActive(customFormDefinition.isAutoNumber()) ;
				numberController.setNumberHTMLTemplate(customFormDefinition.getAutoNumberTemplate());
				numberController.setNumberType(AutoNumberType.fromDBRepresentation(customFormDefinition.getAutoNumberType()));
				if (numberController.isActive() && ! showPageTitles) {
					if (! customFormDefinition.getQuestionPages().isEmpty()) {
						// This first page is the first one returned by the collection's iterator,
						// not the first by position.
						showPageTitles = customFormDefinition.getQuestionPages().iterator().next().isAutoNumber();
					}
				}
				
				IProfile<? extends IBeanAttributes> profile = null;
				// A profile is resolved only when a survey instance exists and its target's
				// account profile has a class ID. Otherwise the profile stays null and no
				// child-generator nesting happens.
				if (getCustomFormInstance().getSurveyInstanceID() != null) {
					SurveyInstance surveyInstance = SurveyInstance.getDataSetInstance().query()
							.equals("id", getCustomFormInstance().getSurveyInstanceID().toString())
							.addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL)
							.addJoin(SurveyInstance.FK().survey().target(), JoinType.NORMAL)
							.addJoin(SurveyInstance.FK().survey().target().accountProfile(), JoinType.NORMAL)
							.singleValue();
					String profileID = surveyInstance.getSurvey().getTarget().getAccountProfile().getProfileClassId();
					// Resolve the account profile of the survey target
					if ( StringUtils.isNotBlank(profileID) ) {
						profile = ComQuestAPI.getProfile(profileID);
					}
				}
				
				// sorted by position
				ListDataSet<QuestionPage> questionPagesDataSet = new ListDataSet<QuestionPage>(QuestionPage.class, "id", new ArrayList<QuestionPage>(customFormDefinition.getQuestionPages()));
				// Pages are processed in position order. Pages without questions add no heading
				// and no wizard step.
				for (QuestionPage questionPage : questionPagesDataSet.query().sortBy("position").asList())
				{

					if (!questionPage.getQuestions().isEmpty()) {
						
						if (showPageTitles) {
							addPageToForm(questionPage, customFormDefinition);
						}
		
						// sorted by position
						ListDataSet<Question> questionsDataSet = new ListDataSet<Question>(Question.class, "id", new ArrayList<Question>(questionPage.getQuestions()));
		
						Question previousQuestion = null;
						
						List<Question> pageQuestions = questionsDataSet.query().sortBy("position").asList();
						
						// Questions already added, either on their own or together with another question of a related generator
						List<Question> pageQuestionsProcessed = new ArrayList<Question>();
						
						for (Question question : pageQuestions)
						{
							
							// only top level questions that were not processed yet
							if ( (question.getQuestion() == null) && (! pageQuestionsProcessed.contains(question)) ) {
								try {
									// Unlike addQuestionToForm, grouping as one alone is enough
									// here for any top-level question to be grouped by generator.
									boolean hasGeneratorsToProcess = groupAsOne || (!question.getSurveyGeneratorQuestions().isEmpty() && (getCustomFormInstance().getSurveyInstanceID() != null));
									if (hasGeneratorsToProcess) {

										// Other top level questions of the same generator
										List<Question> sameGroupQuestions = new ArrayList<Question>();
										
										// Top level questions of the child generators, by generator ID
										Map<String, List<Question>> childGroupQuestions = new LinkedHashMap<String, List<Question>>();
										
										String generatorID;
										// The generator ID comes from the question's first linked
										// generator, or from the group-as-one generator when the
										// question has none.
										if (question.getSurveyGeneratorQuestions().isEmpty() && groupAsOne) {
											generatorID = groupAsOneGenerator.getGeneratorClassId();
										} else {
											generatorID = question.getSurveyGeneratorQuestions().iterator().next().getTargetGenerator().getGeneratorClassId();
										}
										
										// Child generator IDs of this question's generator decide
										// which other page questions nest inside its blocks. With
										// no profile there are none.
										Set<String> generatorChildsGeneratorsIDs = profile == null ? new HashSet<String>() : profile.getGenerators().get(generatorID).getChildProfileGenerators().keySet();

										// Scans the remaining top-level questions of the page.
										// Those of the same generator join this question's blocks,
										// and those of a child generator are collected per
										// generator in page order. Both kinds are marked processed
										// so the outer loop skips them, while questions of
										// unrelated generators wait for their own turn.
										for (Question questionToParse : pageQuestions) {
											if ( (questionToParse != question) && (questionToParse.getQuestion() == null) && (! pageQuestionsProcessed.contains(questionToParse))) { 
												
												if (groupAsOne || !questionToParse.getSurveyGeneratorQuestions().isEmpty()) {
													String questionGenerator;
													if (questionToParse.getSurveyGeneratorQuestions().isEmpty() && groupAsOne) {
														questionGenerator = groupAsOneGenerator.getGeneratorClassId();
													} else {
														questionGenerator = questionToParse.getSurveyGeneratorQuestions().iterator().next().getTargetGenerator().getGeneratorClassId();
													}
													
													if (generatorID.equals(questionGenerator)) {
														// Add also other questions from same generator
														sameGroupQuestions.add(questionToParse);
														pageQuestionsProcessed.add(questionToParse);

													} else if (generatorChildsGeneratorsIDs.contains(questionGenerator)) {
														// Question of a child generator of the current generator
														if (! childGroupQuestions.containsKey(questionGenerator)) {
															childGroupQuestions.put(questionGenerator, new ArrayList<Question>());
														}
														childGroupQuestions.get(questionGenerator).add(questionToParse);
														
														pageQuestionsProcessed.add(questionToParse);
													}
												}
											}
										}
										
										// The leading question is marked processed only after
										// rendering. It is added to the same list its companions
										// were placed in.
										addQuestionToForm(profile, question, previousQuestion, sameGroupQuestions, childGroupQuestions, pageQuestionsProcessed, null, null, null); 
										pageQuestionsProcessed.add(question);
									} else {
										addQuestionToForm(profile, question, previousQuestion, null, null, pageQuestionsProcessed, null, null, null);
										pageQuestionsProcessed.add(question);
									}
									
								}
								catch (MissingContextException e) {
									// A failing question is logged with the form and the question,
									// and the loop continues with the next one.
									new BusinessException("Error adding a question to custom form", e).addToExceptionContext(
										getStageInstance().getContext()).addToExceptionContext("Form", customFormDefinition).addToExceptionContext("Question",
										question).log(LogLevel.WARN);
								}
								catch (RuleGroupException e) {
									new BusinessException("Error adding a question to custom form", e).addToExceptionContext(
										getStageInstance().getContext()).addToExceptionContext("Form", customFormDefinition).addToExceptionContext("Question",
										question).log(LogLevel.WARN);
								}
								catch (DefinitionClassNotAnnotated e) {
									new BusinessException("Error adding a question to custom form", e).addToExceptionContext(
										getStageInstance().getContext()).addToExceptionContext("Form", customFormDefinition).addToExceptionContext("Question",
										question).log(LogLevel.WARN);
								}
								catch (ConfigurationException e) {
									new BusinessException("Error adding a question to custom form", e).addToExceptionContext(
										getStageInstance().getContext()).addToExceptionContext("Form", customFormDefinition).addToExceptionContext("Question",
										question).log(LogLevel.WARN);
								}
								
								// previousQuestion advances even when the question failed, so the
								// next spacing check still compares with it.
								previousQuestion = question;
							}
		
						}
					}
					
					// The page is closed under the same condition that opened it in addPageToForm.
					if (showPageTitles && !questionPage.getQuestions().isEmpty()) {
						// add it to the wizard steps
						closeCurrentPage(questionPage, customFormDefinition);
					}

				}

				// Without wizard steps, the given previous and next elements are disabled on load
				// by adding isDisabled to their parent elements.
				if (wizardDefinition.getSteps().isEmpty()) {
					if (StringUtils.isNotBlank(getPreviousElementID()) || StringUtils.isNotBlank(getNextElementID())) {

						StringBuilder js = new StringBuilder();

						js.append("var changeState = function(id, state) {\n");
						js.append("    var compElement = Ext.get(id); \n");
						js.append("    if (compElement) {\n");
						js.append("        if (state) compElement.parent().removeCls('isDisabled');\n");
						js.append("        else compElement.parent().addCls('isDisabled');\n");
						js.append("    }\n");
						js.append("}; \n");
						if (StringUtils.isNotBlank(getPreviousElementID())) {
							js.append("changeState('" + getPreviousElementID() + "', false);\n");
						}
						if (StringUtils.isNotBlank(getNextElementID())) {
							js.append("changeState('" + getNextElementID() + "', false);\n");
						}

						getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, js.toString()));

					}
					
				} else {

					List<String> finishIDs = new ArrayList<String>();
					if (StringUtils.isNotBlank(getFinishElementIDs())) {
						// Example: "f1,f2" becomes two finish IDs. A blank value leaves the list
						// empty.
						finishIDs = Arrays.asList(getFinishElementIDs().split(","));
					}

					StringBuilder js = new StringBuilder();

					// The update function enables previous after the first step, next before the
					// last step, and the finish elements only on the last step. Example with 4
					// steps: next is enabled while stepIndex < 3, and finish when stepIndex == 3.
					js.append("var wizard" + getName() + "UpdateButtons = function(stepIndex) {\n");
					js.append("    var changeState = function(id, state) {\n");
					js.append("        var compElement = Ext.get(id); \n");
					js.append("        if (compElement) {\n");
					js.append("            if (state) compElement.parent().removeCls('isDisabled');\n");
					js.append("            else compElement.parent().addCls('isDisabled');\n");
					js.append("        }\n");
					js.append("    }; \n");
					if (StringUtils.isNotBlank(getPreviousElementID())) {
						js.append("    changeState('" + getPreviousElementID() + "', stepIndex > 0);\n");
					}
					if (StringUtils.isNotBlank(getNextElementID())) {
						js.append("    changeState('" + getNextElementID() + "', stepIndex < " + (wizardDefinition.getSteps().size() - 1) + ");\n");
					}
					for (String finishID : finishIDs) {
						js.append("    changeState('" + finishID + "', stepIndex == " + (wizardDefinition.getSteps().size() - 1) + ");\n");
					}
					js.append("}\n");
					// This callback is registered on the wizard below through
					// setOnStepChangeJSFunction and refreshes the buttons for the new step.
					js.append("wizard" + getName() + "OnChange = function(step, oldStep, direction, form) {\n");
					js.append("    wizard" + getName() + "UpdateButtons(step.index);\n");
					js.append("}\n");

					getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.HEAD, js.toString()));

					js = new StringBuilder();

					// Runs remote validation and then discards errors on fields of other pages, so
					// only the current page can block moving on. Example: pages [[a,b],[c]] on
					// page 1 discard the errors of a and b. If no errors remain, the UI errors are
					// cleared and the success handler runs.
					js.append("validate" + getName() + "Page = function(pageIndex, actionHandlerOnSuccess) {\n");
					js.append("    var customFormVar = get" + getName() + "FormObject();\n");
					js.append("    var onValidationLogic = function() {\n");
					js.append("        if (customFormVar.hasDeclaredErrors()) {\n");
					for (int pageIndex = 0 ; pageIndex < pageFieldNames.size(); pageIndex++) {
						// Pages without tracked fields add no discard check.
						if (! pageFieldNames.get(pageIndex).isEmpty()) {
							js.append("            if (pageIndex != " + pageIndex + ")\n");
							js.append("              customFormVar.discardErrors(['" + CollectionUtils.listToSeparatedString(pageFieldNames.get(pageIndex), "','") + "']);\n");
						}
					}
					js.append("            if (customFormVar.hasDeclaredErrors())\n");
					js.append("                customFormVar.showDeclaredErrors(true, false);\n");
					js.append("            else {\n");
					js.append("                customFormVar.clearUIErrors();\n");
					js.append("                actionHandlerOnSuccess();\n");
					js.append("            }\n");
					js.append("        } else {\n");
					js.append("            customFormVar.clearUIErrors();\n");
					js.append("            actionHandlerOnSuccess();\n");
					js.append("        }\n");
					js.append("    }\n");
					js.append("    customFormVar.callRemoteValidationHandler('" + getStageID() + "', onValidationLogic ,fieldDefs);\n");
					js.append("}\n");
					js.append(getName() + "PreviousPage = function() {\n");
					js.append("    if (" + getName() + "Wizardcomp) " + getName() + "Wizardcomp.prev();\n");
					js.append("}\n");
					js.append(getName() + "NextPage = function() {\n");
					// Read-only forms move to the next page without validation.
					if (isReadonly()) {
						js.append("    if (" + getName() + "Wizardcomp) " + getName() + "Wizardcomp.next();\n");
					} else {
						js.append("    validate" + getName() + "Page(\n");
						js.append("        " + getName() + "Wizardcomp.getCurrentStep().index,\n");
						js.append("        function(){\n");
						js.append("            if (" + getName() + "Wizardcomp) " + getName() + "Wizardcomp.next();});\n");
					}
					js.append("}\n");
					getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, js.toString()));

					// The built-in navigation buttons are hidden; the generated PreviousPage and
					// NextPage functions and the configured element IDs take their place.
					wizardDefinition.setShowNavigationButtons(false);
					wizardDefinition.setOnStepChangeJSFunction("wizard" + getName() + "OnChange");
					// The wizard HTML goes into the final output after the content flushed before
					// the pages.
					dynamicFieldHTMLContentAgregated.append(AbstractDIFTag.getWebUIHTMLGenerator().getWizardStepsHTML(this, wizardDefinition));
					// Sets the button state for the first step once the page has loaded.
					getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, "wizard" + getName() + "UpdateButtons(0);"));
				}

				// Content left after the last step, or all content when there are no wizard steps,
				// is appended last.
				dynamicFieldHTMLContentAgregated.append(dynamicFieldHTMLContent);

				if ((!isShowGroupIndex()) || Character.valueOf('P').equals(customFormDefinition.getPageMode())) {
					clearIndex();
				}

				// The expand and collapse functions are emitted only when an index survived the
				// check above.
				if (hasIndex()) {
					StringBuilder b = new StringBuilder();

					b.append("expandAll" + getName() + " = function() {\n");
					for (String line : expandFunctions) {
						b.append("    " + line + "\n");
					}
					b.append("}\n");
					b.append("collapseAll" + getName() + " = function() {\n");
					for (String line : collapseFunctions) {
						b.append("    " + line + "\n");
					}
					b.append("}\n");
					getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, b.toString()));

				}

			}
			catch (DataSetException e) {
				// Data and configuration errors are only printed. The superclass still runs with
				// whatever was built.
				e.printStackTrace();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		}

		// Called last, after the full content is built, so the superclass works on the complete
		// form.
		super.customDoEndTag();
	}

	/**
	 * Adds the page contributions of one answer: a CSS class, an on-load script and a list of
	 * libraries.
	 */
	protected void generatePageContributionsForAnswer(Answer answer) {
		if (StringUtils.isNotBlank(answer.getCssContrib())) {
			getContributions().addContribution(new CSSDocumentContribution().addClass(answer.getCssContrib()));
		}

		if (StringUtils.isNotBlank(answer.getJavaScriptContrib())) {
			getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, answer.getJavaScriptContrib()));
		}

		if (StringUtils.isNotBlank(answer.getJavaScriptLibs())) {
			AbstractWebUIJavascriptExtImpl extAPI = (AbstractWebUIJavascriptExtImpl) getWebUIJavascriptAPI().getAPIImpl();
			// Library names are comma-separated and trimmed before lookup, so " A, B" gives "A"
			// and "B". Enum.valueOf throws IllegalArgumentException for a name that is not a
			// constant.
			for (String lib : answer.getJavaScriptLibs().split(",")) {
				ExtDependencyLibs libEnum = ExtDependencyLibs.valueOf(lib.trim());
				if (libEnum != null) {
					getContributions().addContributions(extAPI.getExtLib(libEnum, this.getWebUIModeDescriptor()));
				}
			}
		}
	}

	/**
	 * Collects the distinct business keys among the inner questions' answers, with their titles.
	 * The keys are sorted by the TreeMap, which sets the order of the generator blocks. The first
	 * title seen for a key is kept and blank keys are dropped.
	 */
	protected TreeMap<String, String> getBusinessKeysFromInnerquestionAnswers(Question question)
		throws MissingContextException, DataSetException, RuleGroupException {
		TreeMap<String, String> businessKeys = new TreeMap<String, String>();
		
		for (Question innerQuestion : question.getQuestions()) {
			for (Answer answer : getCustomFormInstance().getAnswers(innerQuestion)) {
				String businessKey = answer.getBusinessKey();
				String businessTitle = answer.getBusinessTitle();
				// For top-level questions in group-as-one mode, answers without a key use their
				// survey instance's key and title.
				if ((answer.getBusinessKey() == null) && groupAsOne && (question.getQuestion() == null)) {
					businessKey = answer.getSurveyInstance().getBusinessKey();
					businessTitle = answer.getSurveyInstance().getTitle();
				}
				if (StringUtils.isNotBlank(businessKey) && (businessKeys.get(businessKey) == null)) {
					businessKeys.put(businessKey, businessTitle);
				}
			}
		}
		
		return businessKeys;
	}

	@Override
	protected String getContentToInjectOnStart() {
		StringBuffer buffer = new StringBuffer();
		// The superclass start content comes first, followed by the HTML built in customDoEndTag.
		buffer.append(super.getContentToInjectOnStart());
		buffer.append(dynamicFieldHTMLContentAgregated);
		return buffer.toString();
	}

	/**
	 * Gets the CSS class for a "::styleN::" marker found in the question style,
	 * or null when there is none.
	 */
	private String getCssClassForQuestionStyle(String questionStyle) {
	    if (StringUtils.isNotBlank(questionStyle)) {
		// The non-greedy match ends at the first digit 1–5 followed by "::". Example: "x
		// ::style2:: y" captures "style2", and the class is "comquestStyle" followed by that text
		// after StringUtils.toUpperFirstChar. Only the first marker counts.
		Pattern pattern = Pattern.compile( "::(.+?[1-5])::", Pattern.DOTALL );
		Matcher matcher = pattern.matcher(questionStyle);
		if ( matcher.find() ) {
		    return "comquestStyle" + StringUtils.toUpperFirstChar(matcher.group(1).trim());
		}
	    }
	    return null;
	}

	protected ICustomFormInstance getCustomFormInstance() {
		// The instance is loaded lazily from the stage context under the form name and is cached
		// until cleanUp.
		if (formInstance == null) {
			formInstance = CustomFormInstance.getInstanceFromContext(getName(), getStageInstance().getContext());
		}
		return formInstance;
	}

	/**
	 * Gets the default layout to be used when generating
	 * {@link InputRadioDefinition} fields.
	 */
	public String getDefaultRadioFieldsLayout() {
		return defaultRadioFieldsLayout;
	}

	public String getFinishElementIDs() {
		return finishElementIDs;
	}

	/**
	 * Enabled means the question's isActive is "Y" and the answer's isEnabled is blank or "Y".
	 * Example: question "Y" and answer "N" give false.
	 */
	private boolean getIsEnabled(Question question, Answer answer) {
		String questionIsActive = StringUtils.toStringOrNull(question.getIsActive());
		String answerIsEnabled = StringUtils.toStringOrNull(answer.getIsEnabled());
		return questionIsActive.equals("Y") && (StringUtils.isBlank(answerIsEnabled) || answerIsEnabled.equals("Y"));
	}

	/**
	 * Gets the DOM ID of the DOM element that moves the wizard to the next step.
	 */
	public String getNextElementID() {
		return nextElementID;
	}

	/**
	 * Gets the DOM ID of the DOM element that, when clicked, allows moving the
	 * wizard to the previous step when in page-by-page mode.
	 */
	public String getPreviousElementID() {
		return previousElementID;
	}

	private String getQuestionAnswerProperty(Question question, Answer answer, String propertyName) {
		// The answer's value wins when it is non-blank. A null answer or a blank value falls back
		// to the question's value.
		if (answer == null || StringUtils.isBlank(answer.getAttributeAsString(propertyName))) {
			return question.getAttributeAsString(propertyName);
		}

		return answer.getAttributeAsString(propertyName);
	}

	private boolean getQuestionAnswerPropertyAsBoolean(Question question, Answer answer, String propertyName) {
		String value = getQuestionAnswerProperty(question, answer, propertyName);

		// True for "S", "Y" or "1" in any case. Null and any other value give false.
		return (value != null) && (value.equalsIgnoreCase("S") || value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("1"));
	}

	/**
	 * Returns the options keyed for the input. LOV entries are sorted by ID and cached, and the
	 * LinkedHashMap keeps that order. Without a LOV, the options come from the type config with
	 * positional keys.
	 */
	private LinkedHashMap<String, String> getQuestionOptions(Question question) throws DataSetException {
		LinkedHashMap<String, String> map = null;

		if (question.getLov() != null) {
			// The cached map instance itself is returned, so every question using this LOV shares
			// the same map.
			map = lovEntriesCache.get(question.getLovId());
			if (map == null) {
				map = new LinkedHashMap<String, String>();
				for (LovEntry entry : LovEntry.getDataSetInstance().query().equals(LovEntry.FK().lov().ID(), question.getLovId().toString()).sortBy("id").asList()) {
					map.put(entry.getKey(), entry.getValue());
				}
				lovEntriesCache.put(question.getLovId(), map);
			}
		} else {
			map = new LinkedHashMap<String, String>();
			if (StringUtils.isNotBlank(question.getTypeConfig())) {
				int index = 1;
				// The keys are positions starting at 1. Example: "A|||B###x" gives
				// {"1":"A","2":"B"}. A blank config gives an empty map.
				for (String optionDef : question.getTypeConfig().split("\\|\\|\\|")) {
					String[] optionDefParams = optionDef.split("###");
					map.put(Integer.toString(index++), optionDefParams[0]);
				}
			}
		}
		
		return map;
	}

	/**
	 * Shorthand for the core overload with numbering and indent handling both enabled.
	 */
	private AbstractInputDefinition initializeDefinitionFromQuestion(Question question, AbstractInputDefinition inputDefinition,
		String fieldID, String fieldTitle, String fieldDescription, String fieldTip, String fieldHelp, boolean mandatory, boolean readonly)
		throws ConfigurationException {
		return initializeDefinitionFromQuestion(question, inputDefinition, fieldID, fieldTitle, fieldDescription, fieldTip, fieldHelp, mandatory, readonly, true, true);
	}
	
	/**
	 * Numbers the title when asked, then configures the definition. Its ID is name + "_question_"
	 * + fieldID, and it takes its value from the form parameter of the same ID and the stage
	 * context, plus the label, flags and style class. Its HTML is appended to the current buffer
	 * and it is registered through addFieldToForm, which also records it on the current page. A
	 * null definition is returned untouched.
	 */
	private AbstractInputDefinition initializeDefinitionFromQuestion(Question question, AbstractInputDefinition inputDefinition,
			String fieldID, String fieldTitle, String fieldDescription, String fieldTip, String fieldHelp, boolean mandatory, boolean readonly,
			Boolean autoNumber, Boolean handleAutoNumberIndent) throws ConfigurationException {
		
		if (inputDefinition != null) {
			
			if (autoNumber && question.isAutoNumber()) {
				if (question.isAutoNumberReset()) {
					numberController.rememberOrRestoreCurrentNumberForID(question.getId());
				}
				
				if ((question.getAutoNumberResetTo() != null) && (question.getAutoNumberResetTo() != 0)) {
					numberController.resetNumberTo(question.getAutoNumberResetTo().intValue());
				}
				
				String numberPrefix = numberController.getNextNumberFormatedInType(question.isAutoNumberShowParent(), question.getAutoNumberResult());
				fieldTitle = numberPrefix + fieldTitle;
				
				// The indent changes are applied after the number is taken, so they affect only
				// the questions that follow.
				if (handleAutoNumberIndent) {
					if(question.isAutoNumberUnIndentNext()){
						numberController = numberController.previousIndentLevel(question.getAutoNumberUnindentLevels());
					}
					
					if(question.isAutoNumberIndentNext()){
						numberController = numberController.nextIndentLevel();
					}
				}
			}
			
			try {
				inputDefinition.setId(getName() + "_question_" + fieldID);
				// Binds the definition to the form parameter with the same ID. The ID must
				// therefore be set first.
				inputDefinition.setParameter(getParameter(inputDefinition.getId()));
				inputDefinition.setAutoSubmit(false);
				inputDefinition.setFormContainerLayout(getFormManager().getLayout());
				inputDefinition.setReadonly(readonly);
				inputDefinition.setMandatoryField(mandatory);
				// The tab index is taken from the enclosing document tag.
				inputDefinition.setTabIndex(getDocumentTag().getTabIndex());
				inputDefinition.setLabel(fieldTitle);
				inputDefinition.setDescription(fieldDescription);
				inputDefinition.setTip(fieldTip);
				inputDefinition.initializeValueField(this, getStageInstance().getContext(), this);
				inputDefinition.setLabelCSSClass(getCssClassForQuestionStyle(question.getStyle()));
				
				// Remove decimal places if its a integer
				if ("Number".equals(question.getType())) {
					String value = inputDefinition.getValue();
					if (value != null) {
						try {
							Double valueDouble = Double.parseDouble(value);
							if ((valueDouble % 1) == 0) {
								inputDefinition.setValue(Integer.toString(valueDouble.intValue()));
							}
						} catch (NumberFormatException e) {
							// Do not change it
						}
					}
				}
				
				// A help item is added only when the question itself has help. Its text is
				// fieldHelp, which may come from the answer.
				if (StringUtils.isNotBlank(question.getHelp())) {
					addHelpItem(new HelpItem(getHelpCategory(), getName() + "_question_" + fieldID, fieldTitle, fieldHelp));
					inputDefinition.setHelpItemId(getName() + "_question_" + fieldID);
				}
				dynamicFieldHTMLContent.append(inputDefinition.generateFullHTML(this, getFormManager(), false) + "\n");
				addFieldToForm(inputDefinition);
				
			} catch (ParameterException e1) {
				// These errors are only printed, and the definition is still returned to the
				// caller.
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			}
		}
		return inputDefinition;
	}

	/**
	 * Reads each property from the answer first, then from the question. The field ID is
	 * questionId_answerId; an answer without an ID gives, for example, "12_".
	 */
	private AbstractInputDefinition initializeDefinitionFromQuestion(Question question, Answer answer,
		AbstractInputDefinition inputDefinition) throws MissingContextException, DataSetException, RuleGroupException,
		ConfigurationException {
		boolean isMandatory = getQuestionAnswerPropertyAsBoolean(question, answer, "isMandatory");
		boolean isReadonly = getQuestionAnswerPropertyAsBoolean(question, answer, "isReadonly");
		String title = getQuestionAnswerProperty(question, answer, "title");
		String descrition = getQuestionAnswerProperty(question, answer, "description");
		String tip = getQuestionAnswerProperty(question, answer, "tip");
		String help = getQuestionAnswerProperty(question, answer, "help");

		return initializeDefinitionFromQuestion(question, inputDefinition, question.getId() + "_" + StringUtils.nvl(StringUtils.toStringOrNull(answer.getId()),""), title, descrition, tip, help,
			isMandatory, isReadonly);
	}

	/**
	 * Shorthand that keeps numbering enabled.
	 */
	private AbstractInputDefinition initializeDefinitionFromQuestion(Question question, String fieldID, 
		AbstractInputDefinition inputDefinition) throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException 
	{
		return initializeDefinitionFromQuestion(question, fieldID, inputDefinition, false); 
	}
	
	/**
	 * Reads properties from the question only. doNotProcessNumbering disables both numbering and
	 * indent handling. A null fieldID gives, for example, "12_".
	 */
	private AbstractInputDefinition initializeDefinitionFromQuestion(Question question, String fieldID, 
			AbstractInputDefinition inputDefinition, boolean doNotProcessNumbering) throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		boolean isMandatory = getQuestionAnswerPropertyAsBoolean(question, null, "isMandatory");
		boolean isReadonly = getQuestionAnswerPropertyAsBoolean(question, null, "isReadonly");
		String title = getQuestionAnswerProperty(question, null, "title");
		String descrition = getQuestionAnswerProperty(question, null, "description");
		String tip = getQuestionAnswerProperty(question, null, "tip");
		String help = getQuestionAnswerProperty(question, null, "help");

		return initializeDefinitionFromQuestion(question, inputDefinition, question.getId() + "_" + StringUtils.nvl(fieldID, ""), title, descrition, tip, help,
			isMandatory, isReadonly, ! doNotProcessNumbering, !doNotProcessNumbering);
	}

	/**
	 * Dispatches one question for one answer. A Group or RadioGroup is rendered plainly, or for
	 * the answer's key. When generators apply and the answer has no key, it is rendered once per
	 * key found in the inner answers, each time in its own block with the same-group and
	 * child-generator questions. Other types go to addSimpleQuestionToForm without a parent group.
	 */
	@SuppressWarnings("unchecked")
	private void innerAddQuestionToForm(IProfile<? extends IBeanAttributes> profile, Question question, Question previousQuestion,
		Answer answer, boolean hasGeneratorsToProcess, List<Question> sameGroupQuestions, 
		Map<String, List<Question>> childGroupQuestions,
		Map<Question, List<Answer>> answersForSameGroupQuestions,
		String parentBusinessKey, 
		IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> parentGenerator, 
		IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> childGenerator) 
		throws MissingContextException, DataSetException, RuleGroupException, DefinitionClassNotAnnotated, ConfigurationException {
		if ("Group".equalsIgnoreCase(question.getType())) {

			if (!hasGeneratorsToProcess) {
				if (isGroupQuestionEnabled(question, null)) {
					addGroupQuestionToForm(question, null);
				}
			} else if (StringUtils.isNotBlank(answer.getBusinessKey())) {
				if (isGroupQuestionEnabled(question, null)) {
					addGroupQuestionToForm(question, answer.getBusinessKey());
				}
			} else {
				Map<String, String> childBusinessKeyValues = null;
				String extractedParentKeyFromChildKey = null;
				// A non-blank parent key means this is a child-generator call, so only keys
				// belonging to that parent are rendered.
				boolean validateParentBusinessKeyMatch = StringUtils.isNotBlank(parentBusinessKey);
				
				for (Map.Entry<String,String> businessEntries : getBusinessKeysFromInnerquestionAnswers(question).entrySet()) {
					
					if (isGroupQuestionEnabled(question, businessEntries.getKey())) {
						
						// When a parent business key is given, skip the keys that belong to another parent
						if (validateParentBusinessKeyMatch) {
							// The child key is mapped back to its parent key as the parent
							// generator's simple class name + "-" + key. A block whose result
							// differs from parentBusinessKey is skipped; for example, a class Foo
							// with derived key 9 must equal "Foo-9".
							childBusinessKeyValues = childGenerator.getSurveyInstanceBusinessKeyValuesFromBusinessKeyID(businessEntries.getKey());
							extractedParentKeyFromChildKey = parentGenerator.getClass().getSimpleName() + "-" + parentGenerator.getSurveyInstanceBusinessKey(childBusinessKeyValues);
						}
						
						if (validateParentBusinessKeyMatch && (! parentBusinessKey.equals(extractedParentKeyFromChildKey))) {
							continue;
						}
						
						dynamicFieldHTMLContent.append("<div><div id=\"BlockFor_"+ toVarName(businessEntries.getKey()) + "\" class=\"generatorBlock\">");
						
						dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), 
						"<h5 class='questionGeneratorTitle'>" + businessEntries.getValue() + "</h5>", 
						null,
						true));
						
						addGroupQuestionToForm(question, businessEntries.getKey());
						
						// Add the questions of the same generator for this business key
						if (sameGroupQuestions != null) {
							for (Question sameGroupQuestion : sameGroupQuestions) {
								if ("RadioGroup".equals(sameGroupQuestion.getType()) || "Group".equals(sameGroupQuestion.getType())){
									Answer sameGroupAnswer = new Answer();
									sameGroupAnswer.setQuestion(sameGroupQuestion);
									sameGroupAnswer.setBusinessKey(businessEntries.getKey());
									sameGroupAnswer.setBusinessTitle(businessEntries.getValue());
									innerAddQuestionToForm(profile, sameGroupQuestion, previousQuestion, sameGroupAnswer, hasGeneratorsToProcess, null, null, null,
											parentBusinessKey, parentGenerator, childGenerator);
								} else {
									for (Answer sameGroupAnswer : answersForSameGroupQuestions.get(sameGroupQuestion)) {
										if (StringUtils.nvl(businessEntries.getKey(),"").equals(sameGroupAnswer.getBusinessKey())) {
											innerAddQuestionToForm(profile, sameGroupQuestion, previousQuestion, sameGroupAnswer, hasGeneratorsToProcess, null, null, null,
													parentBusinessKey, parentGenerator, childGenerator);
											break;
										}
									}
								}
							}
						}
						
						// Add the questions of the child generators related to this business key
						if ((childGroupQuestions != null) && (!childGroupQuestions.isEmpty())) {
							// Child generator questions for this key are nested before the block
							// is closed.
							addQuestionGeneratorChildRelatedQuestions(profile, question, childGroupQuestions, businessEntries.getKey());
						}
						
						dynamicFieldHTMLContent.append("</div></div>");
					}
				}
			}
		} else if ("RadioGroup".equalsIgnoreCase(question.getType())) {
			if (!hasGeneratorsToProcess) {
				addRadioGroupQuestionToForm(question, null);
			} else if (StringUtils.isNotBlank(answer.getBusinessKey())) {
				addRadioGroupQuestionToForm(question, answer.getBusinessKey());
			} else {
				Map<String, String> childBusinessKeyValues = null;
				String extractedParentKeyFromChildKey = null;
				boolean validateParentBusinessKeyMatch = StringUtils.isNotBlank(parentBusinessKey);
				
				for (Map.Entry<String,String> businessEntries : getBusinessKeysFromInnerquestionAnswers(question).entrySet()) {
					
					// When a parent business key is given, skip the keys that belong to another parent
					if (validateParentBusinessKeyMatch) {
						// Same parent-key filter as for Group questions.
						childBusinessKeyValues = childGenerator.getSurveyInstanceBusinessKeyValuesFromBusinessKeyID(businessEntries.getKey());
						extractedParentKeyFromChildKey = parentGenerator.getClass().getSimpleName() + "-" + parentGenerator.getSurveyInstanceBusinessKey(childBusinessKeyValues);
					}
					
					if (validateParentBusinessKeyMatch && (! parentBusinessKey.equals(extractedParentKeyFromChildKey))) {
						continue;
					}

					String idVarName = toVarName(businessEntries.getKey());

					// Only top-level blocks, which have no parent generator, get an anchor and an
					// index entry.
					if (parentGenerator == null) 
					{
						dynamicFieldHTMLContent.append("<a id=\"" + idVarName + "Anchor\"></a>");
						addIndexEntry(idVarName + "Anchor", (parentGenerator == null ? "" : "&nbsp;&nbsp;&nbsp;\u00bb ") + businessEntries.getValue());
					}
					
					dynamicFieldHTMLContent.append("<div id=\"BlockFor_" + idVarName + "\" class=\"generatorBlock\">");

					// Each block gets collapse and expand handling named after the key's variable
					// name.
					CollapseExpandGenerator collapse = CollapseExpandGenerator.generate(isCollapsibleGroups(), idVarName, !isStartCollapsed(), getLanguage());
					
					// Only top-level blocks join collapseAll, while every block joins expandAll.
					if (parentGenerator == null) {
						collapseFunctions.add(collapse.getCollapseFunctionCall());
					}
					expandFunctions.add(collapse.getExpandFunctionCall());					

					String titleContent = collapse.getTitleToogleArea(
							"<h5 class='questionGeneratorTitle'>" + businessEntries.getValue() + "</h5>" + 
							collapse.getTriggerHTML()
							);
					
					collapse.addTriggerJavaScript(getContributions());
					
					dynamicFieldHTMLContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(this, getFormManager(), 
							titleContent,
							null, true));					
					dynamicFieldHTMLContent.append(collapse.getInnerBlockStartHTML());

					addRadioGroupQuestionToForm(question, businessEntries.getKey());
					// We might also have to add related questions within the group
					if (sameGroupQuestions != null) {
						for (Question sameGroupQuestion : sameGroupQuestions) {
							if ("RadioGroup".equals(sameGroupQuestion.getType()) || "Group".equals(sameGroupQuestion.getType())){
								Answer sameGroupAnswer = new Answer();
								sameGroupAnswer.setQuestion(sameGroupQuestion);
								sameGroupAnswer.setBusinessKey(businessEntries.getKey());
								sameGroupAnswer.setBusinessTitle(businessEntries.getValue());
								innerAddQuestionToForm(profile, sameGroupQuestion, previousQuestion, sameGroupAnswer, hasGeneratorsToProcess, null, null, null,
										parentBusinessKey, parentGenerator, childGenerator);
							} else {
								for (Answer sameGroupAnswer : answersForSameGroupQuestions.get(sameGroupQuestion)) {
									String sameGroupAnswerBusinessKey = sameGroupAnswer.getBusinessKey();
									// Picks the first same-group answer whose key equals the block
									// key. In group-as-one mode it also accepts a top-level
									// question's answer whose key is blank.
									if ((groupAsOne && (sameGroupQuestion.getQuestion() == null)) && StringUtils.isBlank(sameGroupAnswerBusinessKey) ||
											StringUtils.nvl(businessEntries.getKey(), "").equals(sameGroupAnswer.getBusinessKey())) {
										innerAddQuestionToForm(profile, sameGroupQuestion, previousQuestion, sameGroupAnswer, hasGeneratorsToProcess, null, null, null,
												parentBusinessKey, parentGenerator, childGenerator);
										break;
									}
								}
							}
						}
					}
					
					// Add the questions of the child generators related to this business key
					if ((childGroupQuestions != null) && (!childGroupQuestions.isEmpty())) {
						addQuestionGeneratorChildRelatedQuestions(profile, question, childGroupQuestions, businessEntries.getKey());
					}
					
					// The inner block and then the outer div are closed, matching the two openings
					// above.
					dynamicFieldHTMLContent.append(collapse.getInnerBlockEndHTML());
					dynamicFieldHTMLContent.append("</div>");
				}
			}
		} else {
			addSimpleQuestionToForm(question, previousQuestion, answer, null);
		}
	}

	public boolean isCollapsibleGroups() {
		return collapsibleGroups;
	}

	/**
	 * A group counts as enabled when the question is active and at least one inner answer is
	 * enabled. The search stops at the first inner question that has one. A business key limits
	 * each inner question to its answer for that key.
	 */
	protected boolean isGroupQuestionEnabled(Question question, String businessKey) throws DataSetException, MissingContextException, RuleGroupException {
		if (!"Y".equals(StringUtils.toStringOrNull(question.getIsActive()))) {
			return false;
		}

		boolean isActive = false;
		for (Question innerQuestion : question.getQuestions()) {
			List<Answer> answers;
			if (businessKey == null) {
				answers = getCustomFormInstance().getAnswers(innerQuestion);
			} else {
				answers = new ArrayList<Answer>();
				answers.add(getCustomFormInstance().getAnswer(innerQuestion, businessKey, groupAsOne ? businessKey : null));
			}

			for (Answer answer : answers) {
				isActive = isActive || getIsEnabled(innerQuestion, answer);
			}
			if (isActive)
				break;
		}

		return isActive;
	}

	public boolean isShowGroupIndex() {
		return showGroupIndex;
	}

	public boolean isStartCollapsed() {
		return startCollapsed;
	}

	private void processNewField(AbstractInputDefinition inputDefinition) {
		// Fields added before the first page heading, or outside page mode, are not tracked
		// because the list is still null.
		if (currentPageFieldNames != null) {
			currentPageFieldNames.add(inputDefinition.getId());
		}
	}

	/**
	 * Sets whether the generator blocks are collapsible or not - default value is true
	 * 
	 * @param collapsibleGroups
	 */
	public void setCollapsibleGroups(boolean collapsibleGroups) {
		this.collapsibleGroups = collapsibleGroups;
	}

	/**
	 * Sets the default layout to be used when generating
	 * {@link InputRadioDefinition} fields.
	 * 
	 * @param defaultRadioFieldsLayout
	 *            the defaultRadioFieldsLayout to set
	 */
	public void setDefaultRadioFieldsLayout(String defaultRadioFieldsLayout) {
		this.defaultRadioFieldsLayout = defaultRadioFieldsLayout;
	}

	public void setFinishElementIDs(String finishElementIDs) {
		this.finishElementIDs = finishElementIDs;
	}

	/**
	 * Used by the generated scripts, which enable this element only before the last step, or
	 * disable it when there is no wizard.
	 */
	public void setNextElementID(String nextElementID) {
		this.nextElementID = nextElementID;
	}

	/**
	 * Used by the generated scripts, which enable this element only after the first step, or
	 * disable it when there is no wizard.
	 */
	public void setPreviousElementID(String previousElementID) {
		this.previousElementID = previousElementID;
	}

	/**
	 * customDoEndTag overwrites this from the survey's flag.
	 */
	public void setShowGroupIndex(boolean showGroupIndex) {
		this.showGroupIndex = showGroupIndex;
	}

	public void setStartCollapsed(boolean startCollapsed) {
		this.startCollapsed = startCollapsed;
	}

	/**
	 * Translates special characters into regular ones and removes any remaining
	 * special or invalid characters, to build a name usable as an HTML id
	 * 
	 * @param value
	 * @return
	 */
	private String toVarName(String value) {
		// After accent removal, every character other than an ASCII letter or digit is dropped.
		// Example: "Ab-12 x" becomes "Ab12x".
		return StringUtils.removeAccents(value).replaceAll("[^\\dA-Za-z0-9]", "");
	}
	
}
