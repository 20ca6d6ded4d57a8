/*
 * Generates the survey instances of a survey, or of every child survey plus the composite itself,
 * as a server process worker with a progress label. executeEachTime checks the generation rule,
 * then counts each survey's generated list to set a combined total. It then generates survey by
 * survey, each in its own transaction that is committed afterwards. A private generator subclass
 * updates the label from the worker's shared progress counters, commits and reopens the session
 * transaction every 1000 elements, and delegates creation to the superclass. Any exception rolls
 * back an open transaction and marks the process failed.
 */
package pt.bratevex.comquest.entities.backoffice.workers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AbstractServerProcessWorker;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorSurveyGenerator;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.business.utils.SurveyType;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.IBeanAttributes;

public class GenerateSurveyInstancesWorker extends AbstractServerProcessWorker
{

    public String runningMessage;
    private String  language;

    private Long    surveyID;

    public GenerateSurveyInstancesWorker(IDIFSession session, Long surveyID, String language)
    {
        super(session, true);
        this.surveyID = surveyID;
        this.language = language;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean executeEachTime()
    {

        try
        {
            // The data set is kept in a variable because it is queried again for composite
            // children.
            HibernateDataSet<Survey> surveyDS = ((IComQuestService) DIFIoCRegistry.getRegistry()
                .getImplementation(IComQuestService.class)).getSurveyDataSet();

            // Timing covers the whole run, but it is logged only on success and only in developer
            // mode.
            Chronometer timmer = new Chronometer();
            timmer.start();

            Survey survey = surveyDS.query().addJoin(Survey.FK().target(), JoinType.NORMAL).addJoin(
                Survey.FK().target().accountProfile(),
                JoinType.NORMAL).equals("id", surveyID.toString()).singleValue();

            // The rule check runs before any counting or transaction, so a refused survey fails
            // the process through the catch block with the localized message, and there is nothing
            // to roll back.
            if (!ComQuestRules.getInstance().canGenerateSurveyInstances(survey))
                throw new ComQuestException(ComQuestUtils.getComQuestApplicationMessages(language)
                    .get("cannotGenerateSurveyWithRuleErrors"));

            Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(language);

            /*
             * counting all elements to be processed (to present a progressbar
             * of the process)
             */
            this.setActionDescription(messages.get("calculatingTotalSurveys"));
            this.setCurrent(0);

            /*
             * if the requested survey is a composite, getting all the surveys
             * belonging to it first; the requested survey itself is always
             * added last to the list of surveys to iterate
             */
            List<Survey> surveysToGenerate = new ArrayList<Survey>();

            // Children are surveys whose parent survey link equals the requested id, fetched with
            // the same target joins and ordered by position, then id, so both passes and the label
            // list them in the same order.
            if (SurveyType.COMPOSITE.equals(survey.getSurveyType()))
                surveysToGenerate.addAll(
                    surveyDS.query().addJoin(Survey.FK().target(), JoinType.NORMAL).addJoin(
                        Survey.FK().target().accountProfile(),
                        JoinType.NORMAL).equals(Survey.FK().survey().ID(), surveyID.toString())
                        .sortBy("position").sortBy("id").asList());

            surveysToGenerate.add(survey);

            /*
             * if generating a composite survey, the label will be a bit more
             * complex: the label will list all the surveys and mark the ones
             * already generated
             */
            boolean singleSurveyGeneration = surveysToGenerate.size() == 1;

            // First pass: these counters hold the running combined total and how many surveys have
            // been counted.
            int acumulatedTotal = 0;
            int totalParsed = 0;
            List<String> surveyNames = new ArrayList<String>();

            for (Survey currentSurvey : surveysToGenerate)
            {
                IProfile<?> profile = ComQuestAPI.getProfile(currentSurvey.getTarget()
                    .getAccountProfile().getProfileClassId());

                // Profile and target are resolved from each survey's own target, not from the
                // requested survey's target.
                int total = profile.getTargetInstance(currentSurvey.getTarget().getId())
                    .countGeneratedList(this).intValue();
                acumulatedTotal += total;

                totalParsed++;

                // Each name carries its count, e.g. "Satisfaction (120)", and becomes one line of
                // the composite label.
                surveyNames.add(currentSurvey.getTitle() + " (" + total + ")");

                this.setActionDescription(messages.get("calculatingTotalSurveys") + " ("
                    + totalParsed + "/" + surveysToGenerate.size() + ")");
                // The total grows as each survey is counted: counts 120, 80 and 0 give totals 120,
                // 200, 200, with labels (1/3) to (3/3).
                this.setTotal(acumulatedTotal);
            }

            /* generating all elements (to present the . (dot) progressbar of the process) */
            totalParsed = 0;
            acumulatedTotal = 0;

            for (Survey currentSurvey : surveysToGenerate)
            {
                // True for a non-composite survey, and also for a composite with no children,
                // since the list then holds only the requested survey.
                if (singleSurveyGeneration)
                    this.runningMessage = messages.get("generatingSurveys");
                else
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(messages.get("compositeSurveyList") + "<br/>");

                    int index = 0;
                    for (String title : surveyNames)
                    {
                        builder.append("<br/>   ");
                        builder.append("<img align=\"left\" src=\"img/");
                        // Surveys before the current one get the check image and the rest a
                        // spacer; with three names and totalParsed 1, only the first is marked.
                        builder.append(index < totalParsed ? "positive.png" : "spacer.gif");
                        builder.append("\" width=\"16px\"/>");
                        builder.append(" <span class=\"valign\">");
                        builder.append(title);
                        builder.append("</span>");

                        index++;
                    }

                    builder.append("<br/><br/>");
                    builder.append(messages.get("generatingSurveys"));

                    this.runningMessage = builder.toString();
                }

                this.setActionDescription(runningMessage);
                // Each survey runs in its own transaction, committed after its generation, so a
                // later failure rolls back only the transaction still open.
                ComQuestFactory.getSession().beginTransaction();

                // The offset is 0 because the worker's current count is not reset between surveys
                // here, so it already includes earlier surveys.
                ComQuestAPI.generateSurveyInstances(
                    currentSurvey.getId(),
                    new CustomTargetBusinessExecutorSurveyGenerator(currentSurvey.getId(), this,
                        0));

                totalParsed++;
                acumulatedTotal = getCurrent();

                ComQuestFactory.getSession().getTransaction().commit();
            }

            this.setProcessEnded();

            timmer.end();

            if (DIFStartupConfiguration.getDeveloperMode())
                DIFLogger.getLogger().info(
                    "Survey " + survey.getTitle() + " generated in: "
                        + timmer.getTimePassedAsFormattedString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                // Rollback has its own try, so a failing rollback is only printed and
                // setProcessFailed still runs.
                if (ComQuestFactory.getSession().getTransaction().isActive())
                    ComQuestFactory.getSession().getTransaction().rollback();
            }
            catch (Exception rollbackException)
            {
                rollbackException.printStackTrace();
            }
            this.setProcessFailed();
        }

        // Always true; the outcome is carried by setProcessEnded or setProcessFailed.
        return true;
    }

    public Long getSurveyID()
    {
        return surveyID;
    }

    /**
     * Generator subclass that keeps the label current and bounds transaction size, then lets the
     * superclass create the instances.
     */
    private class CustomTargetBusinessExecutorSurveyGenerator extends
        TargetBusinessExecutorSurveyGenerator
    {

        /**
         * Added to the current count shown in the label; the only call in executeEachTime passes
         * 0.
         */
        private final int                   previousAccumulatedCount;
        private GenerateSurveyInstancesWorker worker;

        public CustomTargetBusinessExecutorSurveyGenerator(Long surveyID, GenerateSurveyInstancesWorker worker, int previousAccumulatedCount)
                        throws DataSetException, MissingContextException, FlowException
        {

            super(surveyID);
            this.worker = worker;
            this.previousAccumulatedCount = previousAccumulatedCount;
        }

        @Override
        protected boolean internalExecute(IBeanAttributes businessInstance,
                IProfileInstance<IBeanAttributes> profileInstance,
                ITargetInstance<IBeanAttributes, IProfile<IBeanAttributes>, IProfileInstance<IBeanAttributes>> targetInstance,
                IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance,
                IBeanAttributes profileGeneratorBeanInstance, TargetGenerator targetGenerator,
                List<SurveyInstance> generatedInstances) throws Exception
        {

            ServerProcessResult result = worker.getResult();

            // Example: offset 0, current 250 and total 1200 give the running message plus "
            // (250/1200)".
            worker.setActionDescription(worker.runningMessage + " ("
                + (previousAccumulatedCount + result.getCurrentCount()) + "/"
                + result.getTotalCount() + ")");

            // commits periodically to avoid one huge transaction
            if (result.getCurrentCount() % 1000 == 0)
            {
                // Runs whenever the current count is a multiple of 1000, including 0 before any
                // pass, and again if several calls see the same count. The new transaction is the
                // one executeEachTime later commits or rolls back.
                ComQuestFactory.getSession().getTransaction().commit();
                ComQuestFactory.getSession().beginTransaction();
            }

            // Instance creation is left to the superclass, after the label and commit steps.
            return super.internalExecute(businessInstance, profileInstance, targetInstance,
                profileGeneratorInstance, profileGeneratorBeanInstance, targetGenerator,
                generatedInstances);
        }

        public void reportBusinessInstancePass(IBeanAttributes businessInstance)
        {
            // Advances the worker's progress for each business instance before the superclass
            // handles it; this is the only place here where progress moves during generation.
            worker.incrementCurrent(businessInstance);
            super.reportBusinessInstancePass(businessInstance);
        }
    }

}
