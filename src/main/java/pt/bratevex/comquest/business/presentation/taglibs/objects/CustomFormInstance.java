/*
 * Builds the request parameters for one survey form and keeps the state needed to fill and check
 * them. The form definition and the survey instance's saved answers are loaded lazily and cached,
 * with answers grouped by question ID. refreshParameters walks every page, question and answer and
 * creates one stage parameter per question/answer pair, or one per option for check lists, with
 * constraints, required flags, labels and min/max errors. Only after all parameters exist does it
 * attach show/hide rules between questions through addRules, and then it refreshes their errors.
 * Parameter IDs are built the same way in refreshParameters and getParameterForQuestion. An
 * instance is shared with other code by storing it in the context under its form name.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.presentation.taglibs.CustomForm;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionDepQuestion;
import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.comquest.model.data.QuestionPage;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IEditableParameter;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.constraints.IParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.dem.objects.parameters.rules.IParameterRule;
import pt.bratevex.dif.dem.objects.parameters.rules.ParameterRuleAction;
import pt.bratevex.dif.dem.objects.parameters.types.AbstractParameter;
import pt.bratevex.dif.dem.objects.parameters.types.BooleanParameter;
import pt.bratevex.dif.dem.objects.parameters.types.DoubleParameter;
import pt.bratevex.dif.dem.objects.parameters.types.StringParameter;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Holds one form's definition ID, name, stage and survey instance, plus caches for the definition
 * and the answers, so each is fetched from the data layer once per instance.
 */
public class CustomFormInstance
    implements ICustomFormInstance, ICustomFormInstanceInitializer {

    /**
     * Placed between the form name and the question ID in parameter IDs, e.g. form "f", question
     * 7, answer 12 gives "f_question_7_12".
     */
    public static final String    QUESTION_PARAMETER_ID_PREFIX = "_question_";
    /**
     * Key prefix for the context temporary attributes, so form "f" is stored and found under
     * "CustomForm#f".
     */
    private static final String   CONTEXT_ATTRIBUTE_PREFIX     = "CustomForm#";
    /**
     * Lazily filled by getFormDefinition once a form ID is set.
     */
    private Form                  formDefinition;
    private Long                  formID;
    private String                formName;
    private IStageInstance        stageInstance;
    /**
     * Answers of the survey instance keyed by question ID, each list sorted by answer id; stays
     * null until getAnswers first gets past its early returns.
     */
    private Map<Long, List<Answer>>surveyInstanceAnswersForQuestions = null;
    private Long                  surveyInstanceID;

    /**
     * Construction goes through the newInstance factories.
     */
    private CustomFormInstance() {
    }

    /**
     * @param formName
     *            the name of the form
     * @param context
     *            the context where the form was stored
     * @return the form instance stored in the context under the given name
     */
    public static ICustomFormInstance getInstanceFromContext(String formName, IDIFContext context) {
        // Returns null when no form was stored under this name, e.g. when addToContext ran without
        // a stage.
        return (ICustomFormInstance) context.getTemporaryAttributes().get(CONTEXT_ATTRIBUTE_PREFIX + formName);
    }

    /**
     * @param formID
     *            the form definition ID
     * @return a new form instance for the given form ID
     */
    public static CustomFormInstance newInstance(Long formID) {

        CustomFormInstance instance = new CustomFormInstance();
        instance.setFormID(formID);
        return instance;
    }

    /**
     * @param formName
     *            the name of the form
     * @param stageInstance
     *            the stage where the form lives
     * @return a new form instance with the given name and stage
     */
    public static CustomFormInstance newInstance(String formName, IStageInstance stageInstance) {

        // No form ID is set here, so getFormDefinition returns null until setFormID is called.
        CustomFormInstance instance = new CustomFormInstance();
        instance.setFormName(formName);
        instance.setStageInstance(stageInstance);
        return instance;
    }

    /**
     * For each dependency of the question, gathers the already created parameters of the dependent
     * questions and, for the supported dependency types, attaches a HIDE rule to this question's
     * parameter that names them. It needs the complete formParameters list, which is why
     * refreshParameters calls it only after all parameters are created.
     */
    private void addRules(IParameter<?> parameter, Question question, Answer answer, List<FormParameter> formParameters) throws ParameterException {

        // addRule is reached through the AbstractParameter type, so the parameter must be one.
        @SuppressWarnings("unchecked")
        AbstractParameter<?> param = (AbstractParameter<?>) parameter;

        if (!question
            .getQuestionDependencies().isEmpty()) {

            for (QuestionDependency questionRule : question.getQuestionDependencies()) {

                boolean hasAssociatedQuestions = !questionRule.getQuestionDepQuestions().isEmpty();

                List<FormParameter> dependentParameters = new ArrayList<FormParameter>();
                List<String> dependentParameterIDs = new ArrayList<String>();

                if (hasAssociatedQuestions) {
                    for (QuestionDepQuestion dependentQuestion : questionRule.getQuestionDepQuestions()) {

                        Long questionID = dependentQuestion.getQuestion().getId();

                        // When the answer carries a business key, only the dependent parameter
                        // with the same key is linked and the search stops at the first match;
                        // otherwise every parameter of the dependent question is linked.
                        boolean isMultiplied = StringUtils.isNotBlank(answer.getBusinessKey());

                        // A null business key is replaced by this marker so null keys can be
                        // compared with equals; it only matters when isMultiplied, where a
                        // dependent with a null key never matches.
                        String NO_BUSINESS_KEY = "«NO_BKEY»";
                        String answerInstanceBusinessKey = StringUtils.nvl(answer.getBusinessKey(), NO_BUSINESS_KEY);

                        for (FormParameter formParameter : formParameters) {

                            boolean matchBusinessKey = !isMultiplied || answerInstanceBusinessKey.equals(StringUtils.nvl(formParameter.answer.getBusinessKey(), NO_BUSINESS_KEY));

                            if (formParameter.question.getId().equals(questionID) && matchBusinessKey) {
                                dependentParameters.add(formParameter);
                                dependentParameterIDs.add(formParameter.parameter.getId());
                                if (isMultiplied) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Recomputed from what was actually found: a dependency can list questions that
                // have no parameter in this form, such as group questions, and then no rule is
                // built.
                hasAssociatedQuestions = !dependentParameters.isEmpty();

                // Dependency types other than these three are ignored; the type string is also the
                // key of the rule implementation in the IoC registry.
                if (hasAssociatedQuestions && (questionRule.getType().equals("dependent") || questionRule.getType().equals("atleastone") || questionRule.getType().equals("exclusive"))) {

                    IParameterRule rule = DIFIoCRegistry.getRegistry().getImplementation(IParameterRule.class, questionRule.getType());
                    String answerValue = questionRule.getAnswerValue();

                    // For radio and check list questions the stored answer values are option
                    // labels, and they are rewritten as 1-based option positions. Example: options
                    // "Yes|||No|||Maybe" and answer value "No|||Maybe" become "2,3"; labels not
                    // among the options are dropped.
                    if (StringUtils.isNotBlank(answerValue) && ("Radio".equals(question.getType()) || "CheckList".equals(question.getType()))) {

                        List<String> answerOptions = new ArrayList<String>();
                        List<String> answerValues = new ArrayList<String>();

                        // A question inside a RadioGroup takes its options from the parent
                        // question's configuration.
                        if (question.getQuestion() != null && "RadioGroup".equals(question.getQuestion().getType())) {
                            answerOptions = Arrays.asList(StringUtils.nvl(question.getQuestion().getTypeConfig(), "").split("\\|\\|\\|"));
                        }
                        else {
                            answerOptions = Arrays.asList(StringUtils.nvl(question.getTypeConfig(), "").split("\\|\\|\\|"));
                        }

                        // Drops any "###" suffix of each option, so "No###x" is compared as "No";
                        // set is allowed on the fixed-size list from Arrays.asList.
                        for (int i = 0; i < answerOptions.size(); i++) {
                            answerOptions.set(i, answerOptions.get(i).split("###")[0]);
                        }

                        for (String answerValueItem : answerValue.split("\\|\\|\\|")) {
                            int indexOfAnswerOnList = answerOptions.indexOf(answerValueItem);
                            if (indexOfAnswerOnList >= 0) {
                                answerValues.add(Integer.toString(indexOfAnswerOnList + 1));
                            }
                        }

                        answerValue = CollectionUtils.listToCommaSeparatedString(answerValues);

                    }

                    // The rule reads this parameter's value, compares it with answerValue and acts
                    // on the comma separated dependent IDs.
                    rule.init(parameter.getId(), CollectionUtils.listToCommaSeparatedString(dependentParameterIDs), ParameterRuleAction.HIDE, answerValue, null, null);

                    for (String dependentParameterID : dependentParameterIDs) {
                        // Dependents are looked up again in the stage parameters by ID; an ID
                        // missing there is skipped.
                        IParameter<?> dependantParam = this.getStageInstance().getParameters().getStageParameters().getParameter(dependentParameterID);
                        if (dependantParam != null) {
                            dependantParam.setReferencedInARuleFromAnotherParameter(true);
                        }
                    }

                    param.addRule(rule);
                }
            }
        }
    }

    /**
     * Stores this form instance in the context temporary attributes, under the form name
     */
    public void addToContext() {
        // Without a stage there is no context, so nothing is stored and getInstanceFromContext
        // cannot find this form.
        if (this.stageInstance != null) {
            this.stageInstance.getContext().getTemporaryAttributes().put(CONTEXT_ATTRIBUTE_PREFIX + this.getFormName(), this);
        }
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#getAnswer
     * (pt.bratevex.comquest.model.data.Question, java.lang.String, java.lang.String)
     */
    @Override
    public Answer getAnswer(Question question, String businessKey, String surveyInstanceBusinessKey) throws MissingContextException, DataSetException, RuleGroupException {

        // Returns the first answer whose business key equals the given one (null counts as ""), or
        // the first answer without a key whose survey instance has the given survey instance key.
        // An answer with a null key is not matched by a null businessKey, since "" does not equal
        // null. With no match a new empty Answer is returned.
        for (Answer answer : getAnswers(question)) {
            if (StringUtils.nvl(businessKey, "").equals(answer.getBusinessKey())) {
                return answer;
            }

            if (StringUtils.isBlank(answer.getBusinessKey()) && StringUtils.isNotBlank(surveyInstanceBusinessKey) && surveyInstanceBusinessKey.equals(answer.getSurveyInstance().getBusinessKey())) {
                return answer;
            }
        }

        return new Answer();
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance
     * #getAnswers(pt.bratevex.comquest.model.data.Question)
     */
    @Override
    public List<Answer> getAnswers(Question question) throws MissingContextException, DataSetException, RuleGroupException {

        // Group questions, and any question when no survey instance is set, get a single blank
        // Answer so callers still build one parameter; its null id makes the ID end in "_", e.g.
        // "f_question_7_".
        if ("Group".equalsIgnoreCase(question.getType()) || "RadioGroup".equalsIgnoreCase(question.getType()) || getSurveyInstanceID() == null) {
            List<Answer> answers = new ArrayList<Answer>();
            answers.add(new Answer());
            return answers;
        }
        else if (getSurveyInstanceID() == null) {
            return null;
        }

        // All answers are loaded in one pass on the first call and reused afterwards.
        if (surveyInstanceAnswersForQuestions == null) {

            surveyInstanceAnswersForQuestions = new HashMap<Long, List<Answer>>();
            if (getSurveyInstanceID() != null) {
                // Reads the survey instance with its survey joined, to get the survey, the profile
                // instance and the group flag.
                SurveyInstance surveyInstance = SurveyInstance.getDataSetInstance().query().equals("id", getSurveyInstanceID().toString()).addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL).singleValue();
                Long surveyID = surveyInstance.getSurveyId();
                Long profileInstanceID = surveyInstance.getProfileInstanceId();
                // With the flag 'Y', answers of every survey instance of the same survey and
                // profile instance are loaded, not only those of this survey instance.
                boolean groupAsOne = new Character('Y').equals(surveyInstance.getSurvey().getGroupAsOne());

                Query<Answer> query;
                if (groupAsOne) {
                    query = Answer.getDataSetInstance().query().addJoin(Answer.FK().surveyInstance(), JoinType.NORMAL).equals(Answer.FK().surveyInstance().survey().ID(), surveyID.toString()).equals(Answer.FK().surveyInstance().profileInstance()
                        .ID(), profileInstanceID.toString());
                }
                else {
                    query = Answer.getDataSetInstance().query().equals(Answer.FK().surveyInstance().ID(), getSurveyInstanceID().toString());
                }
                // Groups the loaded answers into one list per question ID.
                for (Answer answer : query.asList()) {

                    List<Answer> listAnswers = surveyInstanceAnswersForQuestions.get(answer.getQuestion().getId());
                    if (listAnswers == null) {
                        listAnswers = new ArrayList<Answer>();
                        surveyInstanceAnswersForQuestions.put(answer.getQuestion().getId(), listAnswers);
                    }

                    listAnswers.add(answer);
                }

                // Sorts each list by answer id through an in-memory data set; replacing entry
                // values while iterating does not change the map's structure, so the iteration
                // stays valid.
                for (Map.Entry<Long, List<Answer>> questionEntry : surveyInstanceAnswersForQuestions.entrySet()) {
                    @SuppressWarnings("unchecked")
                    ListDataSet<Answer> tempAnswersListDataSet = new ListDataSet<Answer>(Answer.class, "id", questionEntry.getValue());
                    questionEntry.setValue(tempAnswersListDataSet.query().sortBy("id").asList());
                }
            }
        }

        // The cached list itself is returned, so callers share it with this instance.
        List<Answer> answerListResult = surveyInstanceAnswersForQuestions.get(question.getId());

        // A question not found in the bulk load is looked up through SurveyAnswers. Only a
        // non-null result is cached, sorted by id.
        if (answerListResult == null && getSurveyInstanceID() != null) {
            SurveyAnswers surveyAnswers = new SurveyAnswers(getSurveyInstanceID());
            answerListResult = surveyAnswers.getAnswers(question);

            // An empty lookup result is not cached, so the next call for this question runs the
            // lookup again.
            if (answerListResult == null) {
                answerListResult = new ArrayList<Answer>();
            }
            else {
                answerListResult = new ListDataSet<Answer>(Answer.class, "id", answerListResult).query().sortBy("id").asList();
                surveyInstanceAnswersForQuestions.put(question.getId(), answerListResult);
            }
        }

        return answerListResult;

    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#getAnswers
     * (pt.bratevex.comquest.model.data.Question, java.lang.String, IProfileGenerator, IProfileGenerator)
     */
    @Override
    public List<Answer> getAnswers(Question question, String parentBusinessKey, IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> parentGenerator, IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> childGenerator) throws MissingContextException, DataSetException, RuleGroupException {

        // If no additional information was forwarded, just follow the plain procedure
        if (parentGenerator == null && childGenerator == null && parentBusinessKey == null) {
            return getAnswers(question);
        }

        List<Answer> answers = new ArrayList<Answer>();

        // Keeps answers whose key equals the parent key exactly, or whose child key maps back to
        // the parent key.
        for (Answer answer : getAnswers(question)) {
            if (StringUtils.nvl(parentBusinessKey, "").equals(answer.getBusinessKey())) {
                answers.add(answer);
            }
            else if (!StringUtils.isBlank(parentBusinessKey) && !StringUtils.isBlank(answer.getBusinessKey())) {
                Map<String, String> childBusinessKeyValues = childGenerator.getSurveyInstanceBusinessKeyValuesFromBusinessKeyID(answer.getBusinessKey());
                // The rebuilt key is the parent generator's simple class name, "-", then its key,
                // e.g. "ParentGenerator-42", and it is compared with parentBusinessKey.
                String extractedParentKeyFromChildKey = parentGenerator.getClass().getSimpleName() + "-" + parentGenerator.getSurveyInstanceBusinessKey(childBusinessKeyValues);
                if (parentBusinessKey.equals(extractedParentKeyFromChildKey)) {
                    answers.add(answer);
                }
            }
        }

        return answers;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * getFormDefinition()
     */
    @Override
    public Form getFormDefinition() throws DataSetException, MissingContextException, RuleGroupException {

        // Loaded once a form ID is set; when a survey instance is set, its survey ID is passed so
        // the form is resolved for that survey. A null result is not cached, so the next call
        // tries again.
        if (this.formDefinition == null && getFormID() != null) {
            String surveyID = null;
            if (getSurveyInstanceID() != null) {
                surveyID = ((SurveyInstance) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class).getSurveyInstanceDataSet().get(getSurveyInstanceID().toString())).getSurvey().getId().toString();
            }
            this.formDefinition = ComQuestRules.getInstance().getForm(getFormID().toString(), surveyID);
        }

        return this.formDefinition;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * getFormID()
     */
    @Override
    public Long getFormID() {

        return this.formID;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * setFormID(java.lang.Long)
     */
    @Override
    public CustomFormInstance setFormID(Long formID) {

        this.formID = formID;
        return this;
    }

    /**
     * @return The name of this form. Only one form with this name can live on the context.
     */
    @Override
    public String getFormName() {

        return this.formName;
    }

    /**
     * @param formName
     *            A name identifying this form
     */
    @Override
    public void setFormName(String formName) {

        this.formName = formName;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance
     * #getParameterForQuestion(java.lang.String, pt.bratevex.comquest.model.data.Answer)
     */
    @Override
    public IParameter<?> getParameterForQuestion(String questionID, Answer answer) throws ParameterException {

        // The ID matches the one refreshParameters creates; questionID may carry a check list
        // option suffix, e.g. "7_2" with answer 12 gives "f_question_7_2_12". An answer without an
        // id ends the ID with "_".
        return this.stageInstance.getParameters().getStageParameters().getParameter(this.formName + QUESTION_PARAMETER_ID_PREFIX + questionID + "_" + StringUtils.nvl(StringUtils.toStringOrNull(answer.getId()), ""));
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * getQuestionState(java.lang.Long, pt.bratevex.comquest.model.data.Answer)
     */
    @Override
    public QuestionState getQuestionState(Long questionID, Answer answer) throws ParameterException, DataSetException, MissingContextException, RuleGroupException {

        // Searches every page for the question and wraps it with the given answer and its
        // parameter; returns null when the question is not in the form.
        for (QuestionPage page : this.getFormDefinition().getQuestionPages()) {
            for (Question question : page.getQuestions()) {
                if (question.getId().equals(questionID)) {
                    return new QuestionState(question, answer, this.getParameterForQuestion(questionID.toString(), answer), this.getStageInstance().getContext(), this.getFormName());
                }
            }
        }

        return null;
    }

    /**
     * @return the stage where the form lives
     */
    @Override
    public IStageInstance getStageInstance() {

        return this.stageInstance;
    }

    /**
     * @param stageInstance
     *            the stage to set
     */
    @Override
    public void setStageInstance(IStageInstance stageInstance) {

        this.stageInstance = stageInstance;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * getSurveyInstanceID()
     */
    @Override
    public Long getSurveyInstanceID() {

        return this.surveyInstanceID;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * setSurveyInstanceID(java.lang.Long)
     */
    @Override
    public void setSurveyInstanceID(Long surveInstanceID) {

        this.surveyInstanceID = surveInstanceID;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * getValues()
     */
    @Override
    public List<QuestionState> getValues() throws ParameterException, DataSetException, MissingContextException, RuleGroupException {

        List<QuestionState> values = new ArrayList<QuestionState>();

        // One state per question and answer, in page order; group and radio group questions have
        // no parameter of their own and are skipped.
        for (QuestionPage page : this.getFormDefinition().getQuestionPages()) {
            for (Question question : page.getQuestions()) {
                if (!"Group".equalsIgnoreCase(question.getType()) && !"RadioGroup".equalsIgnoreCase(question.getType())) {
                    for (Answer answer : this.getAnswers(question)) {
                        values.add(new QuestionState(question, answer, this.getParameterForQuestion(question.getId().toString(), answer), this.getStageInstance().getContext(), this.getFormName()));
                    }
                }
            }
        }

        return values;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * getValuesAsMap()
     */
    @Override
    public Map<String, String> getValuesAsMap() throws ParameterException, DataSetException, MissingContextException, RuleGroupException {

        Map<String, String> values = new HashMap<String, String>();

        for (QuestionState questionState : this.getValues()) {
            // Keyed by question ID only, so when a question has several answers the last one, in
            // answer id order, overwrites the earlier ones.
            values.put(questionState.getQuestionID().toString(), questionState.getValue());
        }

        return values;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance#
     * getValuesAsString()
     */
    @Override
    public String getValuesAsString() throws ParameterException, DataSetException, MissingContextException, RuleGroupException {

        // Serialises the map from getValuesAsMap as one string.
        return CollectionUtils.keyValueMapToString(this.getValuesAsMap());
    }

    /**
     * Creates the stage parameters for the form questions and refreshes their rules and errors
     */
    @SuppressWarnings("unchecked")
    public void refreshParameters() throws ParameterException, MissingContextException, RuleGroupException, ConfigurationException {

        // A DataSetException from loading the definition or answers is rethrown as a
        // ParameterException at the end.
        try {
            // Without a form definition no parameters are created.
            if (this.getFormDefinition() != null) {

                IParameterConstraint constraint;
                List<FormParameter> formParameters = new ArrayList<FormParameter>();
                ParameterErrors parameterErrors = this.stageInstance.getParameterErrors();
                IParameter<?> parameter;
                Answer answer;
                Question question;

                for (QuestionPage page : this.getFormDefinition().getQuestionPages()) {
                    for (Question questionX : page.getQuestions()) {
                        // A null answer list is skipped.
                        List<Answer> answers = this.getAnswers(questionX);
                        if (answers != null) {
                            for (Answer answerX : answers) {

                                question = questionX;
                                answer = answerX;

                                Character YES = new Character('Y');
                                Character NO = new Character('N');
                                // Required when the question is mandatory and active and the
                                // answer is not explicitly disabled with 'N'.
                                boolean isRequired = (question.getIsMandatory().equals('Y') && question.getIsActive().equals(YES) && !NO.equals(answer.getIsEnabled()));
                                // An answer-level mandatory flag replaces that result: required
                                // only if the flag is 'Y' and the answer's enabled flag is blank
                                // or 'Y'.
                                if (answer.getIsMandatory() != null) {
                                    isRequired = YES.equals(answer.getIsMandatory()) && (StringUtils.isBlank(StringUtils.toStringOrNull(answer.getIsEnabled())) || YES.equals(answer.getIsEnabled()));
                                }

                                // A check list gets one boolean parameter per option, and its
                                // limits are counts of checked options instead of constraints.
                                if ("CheckList".equalsIgnoreCase(question.getType())) {

                                    if (StringUtils.isNotBlank(question.getTypeConfig())) {
                                        int index = 1;
                                        BigDecimal minimum = question.getMinimumLimit();
                                        BigDecimal maximum = question.getMaximumLimit();
                                        // A limit of zero means no limit on that side.
                                        if (minimum != null && minimum.longValue() == 0) {
                                            minimum = null;
                                        }
                                        if (maximum != null && maximum.longValue() == 0) {
                                            maximum = null;
                                        }
                                        long selectedChecks = 0L;
                                        IParameter<?> firstUncheckedParameter = null;
                                        IParameter<?> firstCheckedParameter = null;
                                        IParameter<?> firstParameter = null;

                                        // Options are numbered from 1, the same positions addRules
                                        // uses when it turns answer labels into values.
                                        for (String optionName : question.getTypeConfig().split("\\|\\|\\|")) {

                                            optionName = optionName.split("###")[0];

                                            parameter = this.getParameterForQuestion(question.getId().toString() + "_" + Integer.toString(index), answer);

                                            // A new parameter is created only when none exists; an
                                            // existing one has its errors discarded so the limit
                                            // checks below can set them again.
                                            if (parameter == null) {
                                                String constraints = null;

                                                parameter = this.stageInstance.getParameters().addStageParameter(BooleanParameter.class, this.formName + QUESTION_PARAMETER_ID_PREFIX + question.getId().toString() + "_" + Integer.toString(index) + "_" + StringUtils
                                                    .nvl(StringUtils.toStringOrNull(answer.getId()), ""), ParameterScope.REQUEST, null, constraints);
                                                parameter.setFormLinked(this.getFormName());
                                            }
                                            else {
                                                parameterErrors.discardErrors(parameter.getId());
                                            }

                                            formParameters.add(new FormParameter(question, answer, parameter));
                                            if (firstParameter == null) {
                                                firstParameter = parameter;
                                            }
                                            // Track the first checked and unchecked options and count the
                                            // selected ones
                                            if (this.stageInstance != null) {
                                                // Tracks the first checked and first unchecked
                                                // option and counts the checked ones, so the limit
                                                // errors below can be placed on the right option.
                                                if (firstCheckedParameter == null && parameter.getValueAsBoolean(this.stageInstance.getContext())) {
                                                    firstCheckedParameter = parameter;
                                                }
                                                if (firstUncheckedParameter == null && !parameter.getValueAsBoolean(this.stageInstance.getContext())) {
                                                    firstUncheckedParameter = parameter;
                                                }
                                                if (parameter.getValueAsBoolean(this.stageInstance.getContext())) {
                                                    selectedChecks++;
                                                }
                                            }

                                            // The label shown for the option is the question
                                            // title, ": ", and the option name.
                                            this.stageInstance.getMessages().put(parameter.getId(), question.getTitle() + ": " + optionName);
                                            index++;
                                        }

                                        // Minimum
                                        if (minimum != null && selectedChecks < minimum.longValue()) {
                                            parameter = firstUncheckedParameter != null ? firstUncheckedParameter : firstParameter;

                                            // Only add the error if the value was submitted with the form
                                            if (parameter.isFromForm(this.stageInstance.getContext())) {
                                                String parameterID = parameter.getId();

                                                // The message template gets the minimum as its
                                                // "minimum" value and is chosen by the context
                                                // language.
                                                parameterErrors.addParameterError(parameterID, new ParameterError(TemplateUtils.parseTemplateLine(AbstractDIFTag.getTagMessages(CustomForm.class, this.stageInstance.getContext().getLanguage())
                                                    .get("checkListSelectAtLeast"), CollectionUtils
                                                        .toMap(new String[] {
                                                            "minimum", minimum.toString()
                                                        })), ParameterErrorType.MISSING));
                                            }
                                        }

                                        // Maximum
                                        if (maximum != null && selectedChecks > maximum.longValue()) {
                                            parameter = firstCheckedParameter != null ? firstCheckedParameter : firstParameter;

                                            // Only add the error if the value was submitted with the form
                                            if (parameter.isFromForm(this.stageInstance.getContext())) {
                                                String parameterID = parameter.getId();

                                                parameterErrors.addParameterError(parameterID, new ParameterError(TemplateUtils.parseTemplateLine(AbstractDIFTag.getTagMessages(CustomForm.class, this.stageInstance.getContext().getLanguage())
                                                    .get("checkListSelectNoMore"), CollectionUtils
                                                        .toMap(new String[] {
                                                            "maximum", maximum.toString()
                                                        })), ParameterErrorType.OTHER));
                                            }
                                        }
                                    }
                                }
                                else if (!"Group".equalsIgnoreCase(question.getType()) && !"RadioGroup".equalsIgnoreCase(question.getType())) {

                                    // An existing parameter is left as it is and is not added to
                                    // formParameters, so in this pass no rules are attached to it
                                    // and its errors are not refreshed.
                                    parameter = this.getParameterForQuestion(question.getId().toString(), answer);

                                    if (parameter == null) {
                                        @SuppressWarnings("rawtypes")
                                        Class<? extends IParameter> parametrerClass;
                                        String constraintDefinition = null;

                                        // Number questions use a double parameter, Check questions
                                        // a boolean one, and all other types a string one.
                                        if ("Number".equalsIgnoreCase(question.getType())) {
                                            parametrerClass = DoubleParameter.class;
                                        }
                                        else {
                                            parametrerClass = StringParameter.class;
                                        }

                                        if ("Check".equalsIgnoreCase(question.getType())) {
                                            parametrerClass = BooleanParameter.class;
                                        }

                                        List<String> constraintDefinitionList = new ArrayList<String>();
                                        boolean isNumberParameter = "Number".equalsIgnoreCase(question.getType());

                                        // Number questions get value limits and other types length
                                        // limits, and zero limits are skipped. Example: limits 1
                                        // and 10 give "min=1,max=10" for a Number question and
                                        // "minsize=1,maxsize=10" for a text one.
                                        if (question.getMinimumLimit() != null && question.getMinimumLimit().compareTo(BigDecimal.ZERO) != 0) {
                                            constraintDefinitionList.add((isNumberParameter ? "min" : "minsize") + "=" + question.getMinimumLimit().toString());
                                        }
                                        if (question.getMaximumLimit() != null && question.getMaximumLimit().compareTo(BigDecimal.ZERO) != 0) {
                                            constraintDefinitionList.add((isNumberParameter ? "max" : "maxsize") + "=" + question.getMaximumLimit().toString());
                                        }

                                        if (!constraintDefinitionList.isEmpty()) {
                                            constraintDefinition = CollectionUtils.listToCommaSeparatedString(constraintDefinitionList);
                                        }

                                        parameter = this.stageInstance.getParameters().addStageParameter(parametrerClass, this.formName + QUESTION_PARAMETER_ID_PREFIX + question.getId().toString() + "_" + StringUtils
                                            .nvl(StringUtils.toStringOrNull(answer.getId()), ""), ParameterScope.REQUEST, null, constraintDefinition);

                                        // A question's regular expression becomes a "regex"
                                        // constraint from the IoC registry, bound to the new
                                        // parameter.
                                        if (question.getRegExpression() != null) {
                                            constraint = DIFIoCRegistry.getRegistry().getImplementation(IParameterConstraint.class, "regex");
                                            constraint.configureConstraint(question.getRegExpression());
                                            constraint.setParameter(parameter);
                                            parameter.getConstraints().put("regex", constraint);
                                        }

                                        parameter.setFormLinked(this.getFormName());
                                        ((IEditableParameter<?>) parameter).setRequired(isRequired);
                                        formParameters.add(new FormParameter(question, answer, parameter));
                                        // The question title is used as the label of the
                                        // parameter.
                                        this.stageInstance.getMessages().put(parameter.getId(), question.getTitle());
                                    }
                                }
                            }
                        }
                    }
                }

                /*
                 * Add rules only after all the parameters exist in the stage
                 */
                for (FormParameter formParameter : formParameters) {
                    // Every dependent parameter now exists, so rules can refer to any of them.
                    addRules(formParameter.parameter, formParameter.question, formParameter.answer, formParameters);
                }

                for (FormParameter formParameter : formParameters) {
                    // Refresh the errors of every form parameter
                    parameterErrors.refreshParameter(formParameter.parameter, stageInstance);
                }
            }
        }
        catch (DataSetException exception) {
            throw new ParameterException("Cannot initialize CustomForm parameters", exception, null);
        }
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance
     * #setQuestionValue(java.lang.Long, pt.bratevex.comquest.model.data.Answer, java.lang.String)
     */
    @Override
    public void setQuestionValue(Long questionID, Answer answer, String value) throws ParameterException, ConfigurationException {

        // The parameter must already exist, as created by refreshParameters, and the value is
        // converted from text by its own type.
        this.getParameterForQuestion(questionID.toString(), answer).setValueFromString(value, this.getStageInstance());
    }

    /**
     * Links a created parameter to the question and answer it was built for, so addRules can match
     * dependents by question ID and business key.
     */
    private class FormParameter {

        Answer               answer;
        IParameter<?> parameter;
        Question             question;

        public FormParameter(Question question, Answer answer, IParameter<?> parameter) {

            this.question = question;
            this.answer = answer;
            this.parameter = parameter;
        }
    }
}
