/*
 * Loads, indexes, creates and saves the answer records of one survey instance. When the survey's
 * group flag is 'Y' and grouping is not turned off, it works on the answers of every instance of
 * the same survey for the same profile instance instead. initInternals sets the survey, profile
 * instance and grouping mode and clears the caches; the answer collection and the two per-question
 * indexes are then filled lazily on first lookup. initializeAnswers creates any missing answer
 * records, one answer per target for questions bound to target generators, reading the form tree
 * through a short-lived static cache, and then reinitializes. loadAnswers copies stored values
 * into form parameters, and saveAnswers writes form values back inside a transaction, which it
 * opens only when none is active.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionPage;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyGeneratorQuestion;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class SurveyAnswers {

    /**
     * Holds a survey loaded with its whole form tree, together with the time it was last used;
     * instances live in the static cache below.
     */
    private class SurveyQuestionsCache {

        Survey survey;
        /**
         * Set when the entry is created and reset on each cache hit, so an entry stays valid while
         * it is used at least every 5000 ms.
         */
        Long   timeStamp = System.currentTimeMillis();

    }

    /**
     * Static, so all SurveyAnswers objects share it, keyed by survey id; a ConcurrentHashMap
     * because several requests may read and replace entries at once.
     */
    private static Map<Long, SurveyQuestionsCache> surveyQuestionsCache = new ConcurrentHashMap<Long, SurveyQuestionsCache>();

    /**
     * Both indexes are built on the first lookup and are rebuilt after initializeAnswers.
     */
    Map<Long, List<Answer>>                        answersforQuestion   = null;
    /**
     * Keyed by the question's business uid, or by "CG:" followed by the question id when the uid
     * is null.
     */
    Map<String, List<Answer>>                      answersforQuestionByBusinessID = null;
    private Collection<Answer>                     answers              = null;

    /**
     * Resolved from the IoC registry when each object is built, not shared statically.
     */
    private IComQuestService                       dbService            = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
    /**
     * True only when the survey's flag is 'Y' and the constructor was not told to disable
     * grouping; it selects which answers every query covers.
     */
    private boolean                                groupAsOne;
    private ProfileInstance                        profileInstance;
    private Survey                                 survey;
    private Long                                   surveyInstanceID;

    /**
     * Passes true as noGroupAsOne, so this constructor always works on the single instance even if
     * the survey groups its answers.
     */
    public SurveyAnswers(Long surveyInstanceID) throws DataSetException, MissingContextException, RuleGroupException {

        this((SurveyInstance) ComQuestRules.getInstance().getSurveyInstanceWithQuestionAnswers(surveyInstanceID).getResult(),
            true);

    }

    /**
     * Loads the instance through the rules layer and casts its result; the flag passed here is
     * inverted into groupAsOne by initInternals.
     */
    public SurveyAnswers(Long surveyInstanceID, boolean noGroupAsOne) throws DataSetException, MissingContextException, RuleGroupException {

        this((SurveyInstance) ComQuestRules.getInstance().getSurveyInstanceWithQuestionAnswers(surveyInstanceID).getResult(),
            noGroupAsOne);

    }

    /**
     * Like the id constructor with one argument, grouping is disabled here.
     */
    public SurveyAnswers(SurveyInstance surveyInstance) {

        initInternals(surveyInstance, true);

    }

    public SurveyAnswers(SurveyInstance surveyInstance, boolean noGroupAsOne) {

        initInternals(surveyInstance, noGroupAsOne);

    }

    /**
     * Loaded on first use and then kept until the answers are reinitialized.
     */
    private Collection<Answer> getAnswers() throws DataSetException {

        // When not grouped, initInternals has already set this from the instance's own answers, so
        // the query below runs only if that collection was null.
        if (answers == null) {
            answers = new ArrayList<Answer>();
            if (groupAsOne) {
                // Grouped mode collects the answers of all instances of this survey that share the
                // profile instance, joining each answer's question.
                answers =
                    Answer.getDataSetInstance().query().addJoin(Answer.FK().question(),
                        JoinType.NORMAL).equals(Answer.FK().surveyInstance().survey().ID(),
                        survey.getId().toString()).equals(Answer.FK().surveyInstance().profileInstance().ID(),
                        profileInstance.getId().toString()).asList();
            } else {
                answers = Answer.getDataSetInstance().query().addJoin(Answer.FK().question(), JoinType.NORMAL).equals(
                    Answer.FK().surveyInstance().ID(), surveyInstanceID.toString()).asList();

            }
        }

        return answers;
    }

    /**
     * Builds the question-id index from getAnswers() on the first call only. A question with no
     * answers gets a fresh empty list that is not stored in the index; for other questions, the
     * returned list is the index's own list.
     */
    public List<Answer> getAnswers(Question question) throws DataSetException, MissingContextException, RuleGroupException {

        if (answersforQuestion == null) {
            answersforQuestion = new HashMap<Long, List<Answer>>();

            for (Answer answer : getAnswers()) {
                List<Answer> list = answersforQuestion.get(answer.getQuestion().getId());

                if (list == null) {
                    list = new ArrayList<Answer>();
                    answersforQuestion.put(answer.getQuestion().getId(), list);
                }

                list.add(answer);
            }
        }

        List<Answer> result = answersforQuestion.get(question.getId());
        if (result == null) {
            result = new ArrayList<Answer>();
        }

        return result;

    }
    
    /**
     * Unlike the question-id index, this one always runs its own query through dbService and does
     * not reuse the preloaded answer collection. For example, an answer whose question has no
     * business uid and id 42 is filed under "CG:42", and callers must pass that key to find it.
     */
    public List<Answer> getAnswers(String questionBusinessID) throws DataSetException, MissingContextException, RuleGroupException {

        if (answersforQuestionByBusinessID == null) {
            answersforQuestionByBusinessID = new HashMap<String, List<Answer>>();

            Query<Answer> query = dbService.getAnswerDataSet().query();
            query.addJoin(Answer.FK().question(), JoinType.NORMAL);
            if (groupAsOne) {
                query.equals(Answer.FK().surveyInstance().survey().ID(), survey.getId().toString()).equals(
                    Answer.FK().surveyInstance().profileInstance().ID(), profileInstance.getId().toString());
            } else {
                query.equals(Answer.FK().surveyInstance().ID(), surveyInstanceID.toString());

            }
            
            for (Answer answer : query.asList()) {
                String uid = StringUtils.nvl(answer.getQuestion().getBusinessUid(), "CG:" + answer.getQuestion().getId());
                List<Answer> list = answersforQuestionByBusinessID.get(uid);

                if (list == null) {
                    list = new ArrayList<Answer>();
                    answersforQuestionByBusinessID.put(uid, list);
                }

                list.add(answer);
            }
        }

        List<Answer> result = answersforQuestionByBusinessID.get(questionBusinessID);

        return result == null ? new ArrayList<Answer>() : result;

    }

    /**
     * The survey must be loaded before groupAsOne is computed, since the flag is read from it.
     * Clearing all three caches makes the next lookups reflect the given instance. For example, a
     * survey flag of 'Y' with noGroupAsOne false gives groupAsOne true, and answers stays null
     * until getAnswers queries across the profile.
     */
    private void initInternals(SurveyInstance surveyInstance, boolean noGroupAsOne) {

        survey = (Survey) HibernateUtil.getOrLazyLoad(surveyInstance.getSurvey(), Survey.class);
        surveyInstanceID = surveyInstance.getId();
        profileInstance = (ProfileInstance) HibernateUtil.getOrLazyLoad(surveyInstance.getProfileInstance(),
            ProfileInstance.class);
        // Calling equals on the constant 'Y' keeps a null flag from throwing; a null flag simply
        // means not grouped.
        groupAsOne = !noGroupAsOne && new Character('Y').equals(survey.getGroupAsOne());

        answers = null;
        answersforQuestion = null;
        answersforQuestionByBusinessID = null;
        if (!groupAsOne) {
            answers = surveyInstance.getAnswers();
        }

    }

    /**
     * Returns the existing answer for the question whose business key matches, or any answer of
     * that question when businessKey is null. Otherwise it inserts a new record, except for Group
     * and RadioGroup questions (compared case-insensitively), which get null. Inserted records are
     * not added to the cached collection; that only happens through the initInternals call at the
     * end of initializeAnswers.
     */
    private Answer initializeAnswer(SurveyInstance surveyInstance, Question question, String businessKey,
        String businessData, String businessTitle) throws MissingContextException, DataSetException, RuleGroupException {

        if (!getAnswers().isEmpty()) {
            for (Answer answer : getAnswers()) {
                if (answer.getQuestion().getId().equals(question.getId())
                    && (businessKey == null || businessKey.equals(answer.getBusinessKey()))) {
                    return answer;
                }
            }
        }

        if (!"Group".equalsIgnoreCase(question.getType()) && !"RadioGroup".equalsIgnoreCase(question.getType())) {
            Answer newAnswer = new Answer();
            newAnswer.setQuestion(question);
            newAnswer.setSurveyInstance(surveyInstance);
            newAnswer.setBusinessKey(businessKey);
            newAnswer.setBusinessData(businessData);
            newAnswer.setBusinessTitle(businessTitle);
            newAnswer = (Answer) dbService.getAnswerDataSet().insert(newAnswer);
            return newAnswer;
        }

        return null;
    }

    /**
     * Creates the missing answer records of the survey instance, including the ones generated by the target
     * generators bound to the questions.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <ProfileBusinessClass extends IBeanAttributes, ProfileInstanceClass extends IProfileInstance<ProfileBusinessClass>> void initializeAnswers(
        ProfileInstanceClass profileInstance, IBeanAttributes surveyGeneratorBeanInstance) throws DataSetException,
        MissingContextException, RuleGroupException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException,
        IdentityManagerException, ConfigurationException {

        Query<Survey> query;
        SurveyInstance surveyInstance = (SurveyInstance) SurveyInstance.getInstance(surveyInstanceID);
        // An entry found here is used only if it is fresh. Each hit slides the window: an entry
        // loaded at t=0 and hit at t=3000 stays valid until t=8000.
        SurveyQuestionsCache cacheInstance = surveyQuestionsCache.get(survey.getId());
        Survey instanceWithAnswers = null;

        Map<String, TargetGenerator> targetGenerators = new HashMap<String, TargetGenerator>();
        Map<String, List<Question>> targetGeneratorQuestions = new HashMap<String, List<Question>>();

        if (cacheInstance != null && ((System.currentTimeMillis() - cacheInstance.timeStamp) < 5000)) {
            instanceWithAnswers = cacheInstance.survey;
            cacheInstance.timeStamp = System.currentTimeMillis();
        } else {
            // A single query fetches the whole form tree: pages, questions, child questions and
            // the generator bindings of both levels. The outer joins keep questions that have no
            // children or no bindings.
            query = dbService.getSurveyDataSet().query();
            query.equals("id", survey.getId().toString());
            query.addJoin(Survey.FK().form(), JoinType.NORMAL);
            query.addJoin(Survey.FK().form().questionPages(), JoinType.NORMAL);
            query.addJoin(Survey.FK().form().questionPages().questions(), JoinType.NORMAL);
            query.addJoin(Survey.FK().form().questionPages().questions().questions(), JoinType.LEFT_OUTER_JOIN);
            query
                .addJoin(Survey.FK().form().questionPages().questions().surveyGeneratorQuestions(),
                    JoinType.LEFT_OUTER_JOIN);
            query.addJoin(Survey.FK().form().questionPages().questions().questions().surveyGeneratorQuestions(),
                JoinType.LEFT_OUTER_JOIN);

            // The result may be null, and it is cached as is, so lookups within the window also
            // see null and create no records.
            instanceWithAnswers = query.singleValue();

            cacheInstance = new SurveyQuestionsCache();
            cacheInstance.survey = instanceWithAnswers;

            surveyQuestionsCache.put(survey.getId(), cacheInstance);
        }

        if (instanceWithAnswers != null) {
            for (QuestionPage questionPage : instanceWithAnswers.getForm().getQuestionPages()) {
                for (Question question : questionPage.getQuestions()) {
                    // A question with a parent takes its generator bindings from the parent, even
                    // when it has bindings of its own.
                    boolean hasParent = question.getQuestion() != null;
                    boolean hasGenerator = !question.getSurveyGeneratorQuestions().isEmpty()
                        || (hasParent && !question.getQuestion().getSurveyGeneratorQuestions().isEmpty());

                    if (!hasGenerator) {
                        // A question that is not bound to a generator gets one answer with no
                        // business key.
                        initializeAnswer(surveyInstance, question, null, null, null);
                    } else {
                        Set<SurveyGeneratorQuestion> generators = hasParent ? question.getQuestion()
                            .getSurveyGeneratorQuestions() : question.getSurveyGeneratorQuestions();

                        for (SurveyGeneratorQuestion surveyGeneratorQuestions : generators) {
                            String generatorID = surveyGeneratorQuestions.getTargetGenerator().getGeneratorClassId();

                            // Keyed by generator class id, so when several bindings share an id,
                            // the last one's parameters and title template are used, while their
                            // questions all collect in one list.
                            targetGenerators.put(generatorID, surveyGeneratorQuestions.getTargetGenerator());

                            List<Question> generatorBindedQuestions = targetGeneratorQuestions.get(generatorID);
                            if (generatorBindedQuestions == null) {
                                generatorBindedQuestions = new ArrayList<Question>();
                                targetGeneratorQuestions.put(generatorID, generatorBindedQuestions);
                            }

                            generatorBindedQuestions.add(question);
                        }
                    }
                }
            }
        }

        for (TargetGenerator generator : targetGenerators.values()) {

            // If the caller passed null, a profile instance is built once from the stored record's
            // account profile, using its profile class id, account id and parameter list; the
            // parameter is then reused for the next generators.
            if (profileInstance == null) {
                ProfileInstance profileInstanceRecord = this.profileInstance;
                AccountProfile accountProfile = profileInstanceRecord.getAccountProfile();

                profileInstance =
                    (ProfileInstanceClass) ComQuestAPI.getProfile(accountProfile.getProfileClassId()).getInstance(
                        accountProfile.getAccount().getId(), profileInstanceRecord.getParameterList());
            }

            // The generator implementation is looked up by class id in the profile instance's
            // generator map.
            IProfileGenerator<ProfileBusinessClass, IProfile<ProfileBusinessClass>, ? extends IBeanAttributes> profileGenerator = (IProfileGenerator) profileInstance
                .getGenerators().get(generator.getGeneratorClassId());

            IProfileGeneratorAccount<ProfileBusinessClass, ProfileInstanceClass, ? extends IBeanAttributes> profileGeneratorAccount = profileGenerator
                .getInstance(profileInstance, null, null);

            // The stored parameter list of the binding is converted against the parameter
            // definitions the generator account declares.
            profileGeneratorAccount.setParameterValues(FilterParameter.parameterListToList(
                generator.getParameterList(), profileGeneratorAccount.getParameters()));

            for (IBeanAttributes generatorBeanInstance : profileGeneratorAccount.generateTargetList(profileInstance,
                surveyGeneratorBeanInstance)) {
                // The key combines the account class's simple name with the target's key, so a
                // class named A and a target key of 17 give "A-17". This keeps keys from different
                // generators apart.
                String businessKey = profileGeneratorAccount.getClass().getSimpleName() + "-"
                    + profileGeneratorAccount.getSurveyInstanceBusinessKey(generatorBeanInstance);
                String businessData = profileGeneratorAccount.getSurveyInstanceBusinessData(generatorBeanInstance);
                String businessTitle = profileGeneratorAccount.getSurveyInstanceIdentifier(generatorBeanInstance,
                    generator.getTitleTemplate());

                // Every bound question gets one answer per generated target; an existing answer
                // with the same key is reused rather than duplicated.
                for (Question question : targetGeneratorQuestions.get(generator.getGeneratorClassId())) {
                    initializeAnswer(surveyInstance, question, businessKey, businessData, businessTitle);
                }

            }
        }

        // Reloads the instance and clears the caches. Passing !groupAsOne keeps the current mode:
        // grouped stays grouped if the flag is still 'Y', and ungrouped stays ungrouped whatever
        // the flag is.
        initInternals((SurveyInstance) ComQuestRules.getInstance().getSurveyInstanceWithQuestionAnswers(surveyInstanceID).getResult(),
            !groupAsOne);
    }

    /**
     * Loads the stored answer values into the parameters of the survey form.
     */
    public void loadAnswers(ICustomFormInstance surveyForm, IStageInstance stageInstance) throws ParameterException,
        DataSetException, MissingContextException, RuleGroupException, ConfigurationException {

        // Each question state's answer is matched to the form parameter named by its question id;
        // an answer with no such parameter is skipped.
        for (QuestionState questionState : surveyForm.getValues()) {
            Answer answer = questionState.getAnswer();

            IParameter<?> parameterForQuestion = surveyForm.getParameterForQuestion(answer.getQuestion().getId()
                .toString(), answer);
            if (parameterForQuestion != null) {
                parameterForQuestion.setValueFromString(answer.getValue(), stageInstance);
            }

            // Check lists keep their options in the type config, split on "|||", each option's
            // name being the text before "###". Each option has its own parameter, named with the
            // question id, an underscore and a position counted from 1. With config
            // "A###x|||B###y" and stored value "B", the parameter for option 1 is cleared and the
            // one for option 2 is set to "ON".
            if ("CheckList".equalsIgnoreCase(questionState.getQuestion().getType())
                && StringUtils.isNotBlank(questionState.getQuestion().getTypeConfig())) {
                int index = 1;
                for (String optionName : questionState.getQuestion().getTypeConfig().split("\\|\\|\\|")) {
                    optionName = optionName.split("###")[0];

                    IParameter<?> parameter = surveyForm.getParameterForQuestion(questionState.getQuestion().getId()
                        + "_" + Integer.toString(index), answer);
                    if (parameter != null) {
                        if (StringUtils.nvl(answer.getValue(), "").contains(optionName)) {
                            parameter.setValueFromString("ON", stageInstance);
                        } else {
                            parameter.setValue(null, stageInstance);
                        }
                    }
                    // Advances even when a parameter is missing, so positions stay aligned with
                    // the option order.
                    index++;
                }
            }

        }

    }

    /**
     * Stores the values of the survey form into their answer records.
     */
    public void saveAnswers(ICustomFormInstance surveyForm) throws ParameterException, DataSetException,
        MissingContextException, RuleGroupException {

        // A null transaction counts as inactive. This method commits only a transaction it began
        // itself; otherwise the caller's transaction keeps control of the commit.
        boolean wasTransactionActive = ComQuestFactory.getSession().getTransaction() == null
            ? false
            : ComQuestFactory.getSession().getTransaction().isActive();

        if (!wasTransactionActive) {
            ComQuestFactory.getSession().beginTransaction();
        }

        for (QuestionState questionState : surveyForm.getValues()) {
            // Merging attaches the state's answer to the current session, and the value is then
            // set on the merged copy, not on the original object.
            Answer answer = (Answer) ComQuestFactory.getSession().merge(questionState.getAnswer());

            // Blank values are stored as null and others are trimmed, so "  yes " is saved as
            // "yes".
            answer.setValue(StringUtils.isBlank(questionState.getValue()) ? null : questionState.getValue().trim());

            answer = (Answer) dbService.getAnswerDataSet().update(answer);
        }

        if (!wasTransactionActive) {
            ComQuestFactory.getSession().getTransaction().commit();
        }

    }

}
