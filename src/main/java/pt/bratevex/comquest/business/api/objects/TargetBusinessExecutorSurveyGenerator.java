package pt.bratevex.comquest.business.api.objects;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

import pt.bratevex.comquest.business.api.impl.AbstractProfileInstanceImpl;
import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

/**
 * Creates one survey instance per profile instance (and per generator business key) for the given
 * survey, skipping ones that already exist in the cache or the database; existing ones only get
 * their revisors refreshed.
 */
public class TargetBusinessExecutorSurveyGenerator extends AbstractTargetBusinessExecutor<IBeanAttributes> {

    /**
     * Resolved once from the IoC registry when the class loads, and shared by all instances.
     */
    protected static IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry()
            .getImplementation(IComQuestService.class);
    /**
     * Counts only instances created by this executor; cache or database hits do not increment it.
     */
    protected Long                    generatedSurveys = 0L;
    private ComQuestFlow              flow;
    private Survey                    survey           = null;

    /**
     * Built lazily on first lookup and never reloaded; nothing here adds newly created instances
     * to it, so the database count is what catches those.
     */
    private Map<String, SurveyInstance> surveyInstancesByParameterListCache;

    public TargetBusinessExecutorSurveyGenerator(Long surveyID) throws FlowException,
            MissingContextException {

        // A null surveyID throws NullPointerException here.
        this((Survey) comQuestService.getSurveyDataSet().get(surveyID.toString()));
    }

    public TargetBusinessExecutorSurveyGenerator(Survey survey) throws MissingContextException,
            FlowException {

        this.survey = survey;
        this.flow = ComQuestFlow.getInstance();
    }

    /**
     * Key is the parameter string, plus "|" and the business key when the key is not blank. For
     * example, "p=1" with "Gen-42" gives "p=1|Gen-42", and "p=1" with no key gives "p=1".
     */
    protected SurveyInstance getCachedSurveyInstance(String profileInstanceParameters, String businessKey) {

        return getSurveyInstancesByParameterListCache()
                .get(profileInstanceParameters +
                     (StringUtils.isNotBlank(businessKey)
                                                          ? ("|" + businessKey)
                                                          : ""));
    }

    /**
     * Gets the end date for a survey instance
     * 
     * @param survey
     * @param businessInstance
     * @param profileGeneratorBeanInstance
     * @return the end date, or null when none can be determined
     */
    private Date getEndDate(Survey survey, IBeanAttributes businessInstance, IBeanAttributes profileGeneratorBeanInstance) {

        Date endDate = null;
        String dateExpression = survey.getInstanceEndDateExp();
        String incrementExpression = survey.getInstanceEndDateIncExp();

        // Blank or "nullValue" means no end date. The keyword checks are case-sensitive and run
        // before lowercasing.
        if (StringUtils.isNotBlank(dateExpression) && !"nullValue".equals(dateExpression)) {
            if ("currentDate".equals(dateExpression)) {
                endDate = new Date();
            } else if ("surveyStartDate".equals(dateExpression)) {
                endDate = survey.getStartDate();
            } else if ("surveyEndDate".equals(dateExpression)) {
                endDate = survey.getEndDate();
            }
            // A keyword that resolved to null, such as a survey with no start date, falls through
            // to an attribute lookup under its lowercased name.
            dateExpression = dateExpression.toLowerCase();
            // The business instance wins over the generator bean. A non-Date value is logged and
            // treated as missing, so the next source is still tried.
            if (endDate == null && businessInstance != null && businessInstance.getDefinitions().getAttributeIDs()
                    .contains(dateExpression)) {
                try {
                    endDate = (Date) businessInstance.getAttribute(dateExpression);
                } catch (ClassCastException e) {
                    DIFLogger.getLogger()
                            .error("Cannot determine endDate for SurveyInstance from configured field: " + dateExpression +
                                   " from the businessInstance (profile)");
                    e.printStackTrace();
                    endDate = null;
                }
            }
            if (endDate == null && profileGeneratorBeanInstance != null &&
                profileGeneratorBeanInstance.getDefinitions().getAttributeIDs().contains(dateExpression)) {
                try {
                    endDate = (Date) profileGeneratorBeanInstance.getAttribute(dateExpression);
                } catch (ClassCastException e) {
                    DIFLogger.getLogger()
                            .error("Cannot determine endDate for SurveyInstance from configured field: " + dateExpression +
                                   " from the businessInstance (generator)");
                    e.printStackTrace();
                    endDate = null;
                }
            }

            // The increment is applied only when a base date was found.
            if (endDate != null && StringUtils.isNotBlank(incrementExpression) &&
                !"nullValue".equals(incrementExpression)) {
                Long increment = null;

                // Checked before lowercasing, so the prefix is case-sensitive. "fixedNumber:30"
                // adds 30 days. A missing or non-numeric number throws out of this method.
                if (incrementExpression.startsWith("fixedNumber:")) {
                    String[] parts = incrementExpression.split(":");
                    increment = Long.parseLong(parts[1]);
                }
                incrementExpression = incrementExpression.toLowerCase();
                if (increment == null && businessInstance != null && businessInstance.getDefinitions().getAttributeIDs()
                        .contains(incrementExpression)) {
                    String incrementAsString = businessInstance.getAttributeAsString(incrementExpression);
                    if (StringUtils.isNotBlank(incrementAsString)) {
                        // Non-numeric attribute values throw NumberFormatException, which is not
                        // caught.
                        increment = Long.parseLong(incrementAsString);
                    }
                }
                if (increment == null && profileGeneratorBeanInstance != null && profileGeneratorBeanInstance.getDefinitions()
                        .getAttributeIDs().contains(incrementExpression)) {

                    String incrementAsString = profileGeneratorBeanInstance.getAttributeAsString(incrementExpression);
                    if (StringUtils.isNotBlank(incrementAsString)) {
                        increment = Long.parseLong(incrementAsString);
                    }
                }
                if (increment != null) {
                    // A negative increment moves the date back. intValue truncates increments
                    // beyond the int range.
                    endDate = DateUtils.addDays(endDate, increment.intValue());
                }
            }
        }

        return endDate;
    }

    public Long getGeneratedSurveys() {

        return this.generatedSurveys;
    }

    @SuppressWarnings("unchecked")
    public Map<String, SurveyInstance> getSurveyInstancesByParameterListCache() {

        // On a DataSetException an empty map is stored, so the query is not retried and every
        // lookup falls back to the database count.
        if (surveyInstancesByParameterListCache == null) {
            try {
                SurveyInstancesCacheCollector listProcessor = new SurveyInstancesCacheCollector();
                Query<SurveyInstance> query = comQuestService.getSurveyInstanceDataSet()
                        .query();
                // The join lets each cached instance carry its ProfileInstance, which is reused on
                // a cache hit.
                query.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL);
                query.equals(SurveyInstance.FK().survey().ID(), survey.getId()
                        .toString());
                query.processList(listProcessor);
                this.surveyInstancesByParameterListCache = listProcessor.getSurveyInstancesByParameterListCache();
            } catch (DataSetException e) {
                this.surveyInstancesByParameterListCache = new HashMap<String, SurveyInstance>();
                DIFLogger.getLogger().warn(
                        new BusinessException("Error getting the survey instances from the database", e).addToExceptionContext(
                                "Survey", survey).getRenderedExceptionContext());
            }
        }

        return this.surveyInstancesByParameterListCache;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected boolean internalExecute(IBeanAttributes businessInstance,
            IProfileInstance<IBeanAttributes> profileInstance,
            ITargetInstance<IBeanAttributes, IProfile<IBeanAttributes>, IProfileInstance<IBeanAttributes>> targetInstance,
            IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance,
            IBeanAttributes profileGeneratorBeanInstance, TargetGenerator targetGenerator,
            List<SurveyInstance> generatedInstances) throws Exception {

        String profileInstanceParameters = profileInstance.getParametersAsString();
        ProfileInstance profileInstanceDBObject = profileInstance.getProfileInstanceCache();

        // Matches existing instances of this survey for this profile instance; the generator
        // branch also narrows it by business key.
        Query<SurveyInstance> query = comQuestService.getSurveyInstanceDataSet()
                .query();
        query.equals(SurveyInstance.FK().survey().ID(), survey.getId()
                .toString());
        query.equals(SurveyInstance.FK().profileInstance().ID(), profileInstanceDBObject.getId()
                .toString());
        if (profileGeneratorBeanInstance != null) {
            // Without a business key, no instance can be created for a generator bean; see the
            // else branch.
            if (StringUtils.isNotBlank(profileGeneratorInstance.getSurveyInstanceBusinessKey(profileGeneratorBeanInstance))) {
                // Prefixed with the generator's simple class name so keys from different
                // generators do not collide, e.g. "StudentGen" and "42" give "StudentGen-42".
                String businessKey = profileGeneratorInstance.getClass()
                        .getSimpleName() +
                                         "-" +
                                         profileGeneratorInstance.getSurveyInstanceBusinessKey(profileGeneratorBeanInstance);

                SurveyInstance cacheSurveyInstance = getCachedSurveyInstance(profileInstanceParameters, businessKey);
                // On a cache hit, the profile instance takes the DB object already linked to the
                // existing survey instance.
                if (cacheSurveyInstance != null) {
                    // Set the DB ProfileInstance
                    ((AbstractProfileInstanceImpl) profileInstance)
                            .setProfileInstanceCache(cacheSurveyInstance.getProfileInstance());
                }

                query.equals("businessKey", businessKey);
                // Short-circuit: the database count runs only when the cache misses.
                if (cacheSurveyInstance == null && query.count() == 0) {
                    // Create Survey Instance only if not found in cache,and not in the DB
                    SurveyInstance surveyInstance = new SurveyInstance();
                    surveyInstance.setTitle(profileGeneratorInstance.getSurveyInstanceIdentifier(
                            profileGeneratorBeanInstance,
                            targetGenerator == null
                                                    ? null
                                                    : targetGenerator.getTitleTemplate()));
                    surveyInstance.setSurvey(survey);
                    surveyInstance.setProfileInstance(profileInstanceDBObject);
                    // New instances start as PENDING with no valid response.
                    surveyInstance.setSurveyState(SurveyStates.PENDING);
                    surveyInstance.setIsValidResponse('N');
                    surveyInstance.setCreationDate(new Date());
                    surveyInstance.setEndDate(getEndDate(survey, businessInstance, profileGeneratorBeanInstance));
                    surveyInstance.setBusinessKey(businessKey);
                    surveyInstance.setBusinessData(profileGeneratorInstance.getSurveyInstanceBusinessData(
                            profileGeneratorBeanInstance));

                    // The welcome text and thank-you message are rendered against the generator
                    // bean.
                    if (StringUtils.isNotBlank(survey.getWelcomeText())) {
                        surveyInstance.setWelcomeText(TemplateUtils.parseTemplateLine(survey.getWelcomeText(),
                                profileGeneratorBeanInstance));
                    }

                    if (StringUtils.isNotBlank(survey.getThankYouMessage())) {
                        surveyInstance.setThankYouMessage(TemplateUtils.parseTemplateLine(survey.getThankYouMessage(),
                                profileGeneratorBeanInstance));
                    }

                    generatedInstances.add((SurveyInstance) flow.createSurveyInstance(surveyInstance, profileInstance,
                            profileGeneratorBeanInstance).getValue());
                    generatedSurveys++;
                } else if (flow.surveyHasRevisors(survey.getId())) {
                    if (cacheSurveyInstance != null) {
                        flow.updateRevisorsForSurveyInstance(cacheSurveyInstance);
                    } else {
                        for (SurveyInstance currentSurveyInstance : query.asList()) {
                            flow.updateRevisorsForSurveyInstance(currentSurveyInstance);
                        }
                    }
                }
            } else {
                // Nothing is created. The problem is recorded as a runtime usage issue and logged,
                // and the method still returns true.
                String error = "The survey generator cannot generate surveys for the target [" +
                               targetInstance.getClass()
                                       .getCanonicalName() +
                               "] because one of it's generators does not declare a BusinessKey. Check the generator [" +
                               profileGeneratorInstance.getClass()
                                       .getSimpleName() +
                               "]";
                UsageIssuesManagerImpl.getInstance()
                        .addIssue(IssueType.ERROR, IssueScope.RUNTIME, profileGeneratorInstance.getClass()
                                .getCanonicalName(), error, null);
                DIFLogger.getLogger().warn(error);
            }
        } else {
            // No profile generator bean: the instance is identified by the profile instance parameters only
            SurveyInstance cacheSurveyInstance = getCachedSurveyInstance(profileInstanceParameters, null);
            if (cacheSurveyInstance != null) {
                // Set the DB ProfileInstance
                ((AbstractProfileInstanceImpl) profileInstance)
                        .setProfileInstanceCache(cacheSurveyInstance.getProfileInstance());
            }

            // There is no business key filter here, so any instance of this survey for this
            // profile instance blocks creation.
            if (cacheSurveyInstance == null && query.count() == 0) {
                // Create Survey Instance only if not found in cache,and not in the DB
                SurveyInstance surveyInstance = new SurveyInstance();
                surveyInstance.setSurvey(survey);
                surveyInstance.setProfileInstance(profileInstanceDBObject);
                surveyInstance.setSurveyState(SurveyStates.PENDING);
                surveyInstance.setIsValidResponse('N');
                surveyInstance.setCreationDate(new Date());
                // This branch sets no title, business key or templated texts, and the end date
                // comes from the business instance only.
                surveyInstance.setEndDate(getEndDate(survey, businessInstance, null));

                generatedInstances.add((SurveyInstance) flow.createSurveyInstance(surveyInstance).getValue());
                generatedSurveys++;
            } else if (flow.surveyHasRevisors(survey.getId())) {
                if (cacheSurveyInstance != null) {
                    flow.updateRevisorsForSurveyInstance(cacheSurveyInstance);
                } else {
                    for (SurveyInstance currentSurveyInstance : query.asList()) {
                        flow.updateRevisorsForSurveyInstance(currentSurveyInstance);
                    }
                }
            }
        }

        // Always true, whether an instance was created, refreshed or skipped.
        return true;
    }

}
