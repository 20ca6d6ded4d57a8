/*
 * Generates survey reports in background jobs and marks them as generated. processReport and
 * processReportsForSurveyEvent each build one SurveyReportProcessorThread per report and start it.
 * The job's executeEachTime decides whether the report is due. It then runs
 * GenerateSurveyReportWorker over the report's target, or once when there is none, and finally
 * reloads the report and stores 'Y' in its generated flag. While a job that was given a session
 * runs, a session attribute keyed by the report id holds a marker that isRunning reads; the job
 * clears it when it ends.
 */
package pt.bratevex.comquest.business.utils;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import org.hibernate.Session;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.exceptions.ReportIsNotAvailableForProcessing;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.jobs.SingleRunJob;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Report utilities {@link SurveyReport}
 */
public class ReportWorker {

	/**
	 * Job for a single report. The manualExecution flag lets it skip the active and schedule
	 * checks, but the report must still be pending.
	 */
	private class SurveyReportProcessorThread extends SingleRunJob {

		/**
		 * isRunning builds the same key from a literal string, so the two must be changed
		 * together.
		 */
		private static final String SESSION_VAR_PREFIX = "ReportGeneratorSessionVarPrefix:";

		private String language;
		private boolean manualExecution;
		private long reportsAdded = 0;
		private IDIFSession session;
		private SurveyReport surveyReport;

		public SurveyReportProcessorThread(IDIFSession session,
				SurveyReport surveyReport, boolean manualExecution,
				String language) {

			super(session, true);

			this.session = session;
			this.surveyReport = surveyReport;
			this.manualExecution = manualExecution;
			this.language = language;

			// Jobs started from processReportsForSurveyEvent get a null session, so they set no
			// marker and isRunning cannot see them.
			if (session != null) {
				session.addAttribute(SESSION_VAR_PREFIX
						+ surveyReport.getId().toString(), "Running");
			}

			DIFLogger.getLogger().info(
					"Starting surveyReport " + surveyReport.getTitle() + " ["
							+ surveyReport.getId().toString() + "]");
		}

		private void changeReportToProcessed(boolean success)
				throws DataSetException {

			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry
					.getRegistry().getImplementation(IComQuestService.class);

			// Reloads the report by id so the flag is written onto the stored copy rather than
			// onto the instance passed to the constructor; the field now holds the reloaded
			// object.
			surveyReport = comQuestDB.getSurveyReportDataSet().get(
					surveyReport.getId().toString());
			surveyReport.setHasBeenGenerated('Y');
			comQuestDB.getSurveyReportDataSet().update(surveyReport);

			DIFLogger.getLogger().info(
					"SurveyReport " + surveyReport.getTitle() + " ["
							+ surveyReport.getId().toString() + "] been processed");
		}

		@SuppressWarnings("unchecked")
		@Override
		protected boolean executeEachTime() throws Exception {
			boolean isPending = false;
			boolean isActive = false;
			boolean isScheduled = false;
			boolean hasScheduledDateReached = false;

			// Verify survey report state, task scheduled, etc
			Character yes = new Character('Y');
			// Any generated flag other than 'Y', including null, counts as pending, the same rule
			// as isReportAvailableForProcessing.
			isPending = !yes.equals(surveyReport.getHasBeenGenerated());
			isActive = yes.equals(surveyReport.getIsActive());
			isScheduled = new Character('D').equals(surveyReport.getWhenToGenerate()) && (surveyReport.getScheduledDate() != null);
			hasScheduledDateReached = (surveyReport.getScheduledDate() == null) ? false
					: new Date().after(surveyReport.getScheduledDate());

			try {
				if (isPending) {
					// Example: a pending report that is active, has whenToGenerate 'D' and was
					// scheduled for yesterday makes all four flags true and is generated. A manual
					// run of a pending report is generated whatever the other three flags are.
					if (manualExecution || (isActive && isScheduled && hasScheduledDateReached)) {
						DIFLogger.getLogger().info(
								"Starting surveyReport "
										+ surveyReport.getTitle() + " ["
										+ surveyReport.getId().toString()
										+ "] generation");

						// Produce reports
						if (surveyReport.getTarget() != null) {
							
							// The profile is resolved from the target's account profile class, and
							// its target instance is filtered to this report's id before
							// processList drives the worker over it.
							IProfile<IBeanAttributes> profile = ComQuestAPI
									.getProfile(surveyReport.getTarget()
											.getAccountProfile()
											.getProfileClassId());
							ITargetInstance<IBeanAttributes, ?, ?> targetInstance = profile
									.getTargetInstance(surveyReport.getTarget()
											.getId());
							
							targetInstance.setFilterSurveyReportID(surveyReport
									.getId());

							targetInstance
									.processList(
											new GenerateSurveyReportWorker(
													surveyReport, this.language),
											false, true, false);
								
						} else {
							// Without a target, the worker runs once with every argument null.
							new GenerateSurveyReportWorker(
									surveyReport, this.language).execute(null, null, null, null, null, null, null);
						}

						// mark report state as processed
						this.changeReportToProcessed(true);
					}
				}
			} catch (Exception e) {

				// The failure is logged with the report in context and rethrown unchecked. The
				// report is not marked generated, so it stays pending and can be processed again.
				new BusinessException("Error generating report", e)
						.addToExceptionContext("Survey report", surveyReport).log(LogLevel.ERROR);
				throw new RuntimeException(e);
			} finally {
				// Clean up session attribute, after a failure too
				if (session != null) {
					// Being in finally, this clears the marker even when the report was skipped or
					// generation threw.
					session.addAttribute(SESSION_VAR_PREFIX
							+ surveyReport.getId().toString(), null);
				}
			}

			return true;
		}

		/**
		 * @return the reportsAdded
		 */
		public long getReportsAdded() {
			return reportsAdded;
		}

	}
	
	/**
	 * Verifies if this report is in a state compatible with the processing
	 * 
	 * @param surveyReport
	 * @return
	 */
	public static boolean isReportAvailableForProcessing(
			SurveyReport surveyReport) {

		Character yes = new Character('Y');
		// Only a stored 'Y' blocks processing; null or any other flag value returns true.
		return !yes.equals(surveyReport.getHasBeenGenerated());
	}
	
	/**
	 * Verifies if this report is currently being processed in the given session
	 * 
	 * @param session
	 * @param surveyReport
	 * @return
	 */
	public static boolean isRunning(IDIFSession session,
			SurveyReport surveyReport) {

		if (surveyReport == null) {
			return false;
		}

		// A non-null value under the prefix plus the id means a job given this session is still
		// running. A null session throws here.
		return session
				.getAttribute("ReportGeneratorSessionVarPrefix:"
						+ surveyReport.getId().toString()) != null;
	}

	/**
	 * Processes a report instance
	 * 
	 * @param session
	 * @param surveyReport
	 * @param manualExecutionRequested
	 * @param processInTheBackground
	 *            Creation in a background job
	 * @return null if a background job is created.
	 * 
	 * @throws ReportIsNotAvailableForProcessing
	 * @throws DataSetException
	 * @throws ParseException
	 * @throws InterruptedException
	 */
	public static Long processReport(IDIFSession session, SurveyReport surveyReport,
		boolean manualExecutionRequested,
		boolean processInTheBackground) throws ReportIsNotAvailableForProcessing,
				DataSetException, ParseException,
				InterruptedException {

		// Without a session, the configured default language is used both for the exception and
		// for generation.
		String language = session == null ? DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage() : session.getLanguage();

		if (!isReportAvailableForProcessing(surveyReport)) {
			throw new ReportIsNotAvailableForProcessing(surveyReport, language);
		}

		ReportWorker workerInstance = new ReportWorker();
		SurveyReportProcessorThread executor = workerInstance.new SurveyReportProcessorThread(
				session, surveyReport, manualExecutionRequested, language);
		// The job starts before the background choice is made. In background mode the caller gets
		// null and can follow progress through isRunning when a session was given.
		executor.start();

		if (processInTheBackground) {
			return null;
		} else {
			// join blocks until the job ends, then the job's report count is returned.
			executor.join();
			return executor.getReportsAdded();
		}
	}

	/**
	 * @param survey
	 * @param stateChange
	 * @param language
	 * @throws DataSetException
	 * @throws ParseException
	 * @throws DefinitionClassNotAnnotated
	 * @throws SQLException
	 * @throws PropertyVetoException
	 * @throws DocumentRepositoryException
	 * @throws IdentityManagerException
	 */
	public static void processReportsForSurveyEvent(Survey survey, SurveyStateChange stateChange, String language) throws DataSetException,
																												 ParseException, 
																												 DefinitionClassNotAnnotated, 
																												 SQLException, 
																												 PropertyVetoException, 
																												 DocumentRepositoryException, 
																												 IdentityManagerException {
		// A null survey does nothing.
		if (survey != null) {
		
			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			
			Session session = ComQuestFactory.getSession();

			// A transaction is begun only when none is active, and only that one is committed;
			// inside a caller's transaction the commit is left to the caller.
			boolean hasTransactionActive = session.getTransaction().isActive();
			
			if (!hasTransactionActive) {
				session.beginTransaction();
			}			
									
			// Selects this survey's active, not yet generated reports whose whenToGenerate is 'C'.
			// The target and its profile chain are joined with left outer joins because a report
			// may have no target.
			Query<SurveyReport> queryReports = comQuestDB.getSurveyReportDataSet().query();
			queryReports.equals(SurveyReport.FK().survey().ID(), survey.getId().toString());
			queryReports.equals("isActive", "Y");
			queryReports.notEquals("hasBeenGenerated", "Y");
			queryReports.equals("whenToGenerate", "C");
			queryReports.addJoin(SurveyReport.FK().survey(), JoinType.NORMAL);
			queryReports.addJoin(SurveyReport.FK().target(), JoinType.LEFT_OUTER_JOIN);
			queryReports.addJoin(SurveyReport.FK().target().accountProfile(), JoinType.LEFT_OUTER_JOIN);
			queryReports.addJoin(SurveyReport.FK().target().accountProfile().account(), JoinType.LEFT_OUTER_JOIN);
					
			for (SurveyReport surveyReport : queryReports.asList()) {
				ReportWorker workerInstance = new ReportWorker();
				// Each report gets its own manual-run job with no session, so there is no running
				// marker. Jobs are not waited on and may still be running after the commit below.
				SurveyReportProcessorThread executor = workerInstance.new SurveyReportProcessorThread(null, surveyReport, true, language);
				executor.start();
			}
			
			if (!hasTransactionActive) {
				session.getTransaction().commit();
			}
		}
	}

}
