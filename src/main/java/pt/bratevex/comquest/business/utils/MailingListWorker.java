/*
 * Runs survey mailings, from building the recipient list to queuing the emails. A static registry
 * keeps at most one background SurveyMailingProcessorThread per mailing ID. processMailing checks
 * the mailing state, then registers and starts that job. The job may rebuild the mailing's
 * instances from the survey instances that match the mailing filters, through
 * getSurveyInstancesQueryForMailingConfiguration and a CreateListProcessor. It then walks the
 * pending instances and hands each recipient, or each person's group in digest mode, to
 * sendMailForRecipient, which renders the body, adds an action to the bulk mail pool and marks the
 * instances IN_PROGRESS or FAILED. processMailingsForSurveyEvent handles one survey instance whose
 * state changed, for mailings bound to that event.
 */
package pt.bratevex.comquest.business.utils;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.exceptions.MailingListIsNotAvailableForProcessing;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.AccountUser;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.comquest.model.data.SurveyMailingAttach;
import pt.bratevex.comquest.model.data.SurveyMailingInstance;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterSet;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.jobs.SingleRunJob;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.MailType;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * Holds only static entry points and the registry; an instance exists only to act as the outer
 * object of a SurveyMailingProcessorThread.
 */
public class MailingListWorker {
	
	/**
	 * Background job for one mailing, created and started by processMailing through startExecutor.
	 * Other threads can read its progress counters and phase, and can ask it to stop.
	 */
	public class SurveyMailingProcessorThread extends SingleRunJob {
		
		/**
		 * Volatile so that a stop request from another thread, such as
		 * discardMailingProcessingThread, is seen by the sending loops, which check it before each
		 * instance.
		 */
		volatile boolean stopProcess          = false;
		
		/**
		 * Counts the recipients, or the digest groups, whose mailing instances ended IN_PROGRESS.
		 * processMailing returns it after join.
		 */
		private long mailsAddedToPool         = 0;
		/**
		 * When true, the mailing's recipient list is built, or cleared, on this run even if it is
		 * not pending. See the branch in executeEachTime.
		 */
		private boolean newlyCreated;
		/**
		 * Replaced by a freshly loaded copy whenever the mailing's state is changed, so later
		 * reads see the stored row.
		 */
		private SurveyMailing surveyMailing;
		/**
		 * Progress counters that are reset to 0 at the start of each phase. During generation,
		 * createRecipientList sets totalToProcess to the number of matching survey instances.
		 */
		private Long totalToProcess           = 0L;
		private Long totalProcessed           = 0L;

		/**
		 * Phase label for progress displays: "Generating" while the list is built, then
		 * "Scheduling" while mails are queued. It is null until the job starts running.
		 */
		private String currentState;
		/**
		 * @param session
		 */
		public SurveyMailingProcessorThread(IDIFSession session, SurveyMailing surveyMailing, boolean newlyCreated) {
			
			super(session, true);
			
			this.surveyMailing	 = surveyMailing;
			this.newlyCreated	 = newlyCreated;
		}
		
		/**
		 * Reloads the mailing by ID before setting ACTIVE or FAILED and the close date, so the
		 * update is applied to the current stored row and not to the copy handed to the
		 * constructor.
		 */
		private void changeMailingToActive (boolean success) throws DataSetException {
						
			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			surveyMailing = comQuestDB.getSurveyMailingDataSet().get(surveyMailing.getId().toString());
			surveyMailing.setState(success ? SurveyMailingState.ACTIVE.getId() : SurveyMailingState.FAILED.getId());
			surveyMailing.setCloseDate(new Date());
			comQuestDB.getSurveyMailingDataSet().update(surveyMailing);
			
		}
		
		/**
		 * Same reload-then-update pattern as changeMailingToActive, but it sets SENT on success
		 * and FAILED on failure.
		 */
		private void changeMailingToProcessed (boolean success) throws DataSetException {
			
			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			surveyMailing = comQuestDB.getSurveyMailingDataSet().get(surveyMailing.getId().toString());
			
			surveyMailing.setState(success ? SurveyMailingState.SENT.getId() : SurveyMailingState.FAILED.getId());
			surveyMailing.setCloseDate(new Date());
			comQuestDB.getSurveyMailingDataSet().update(surveyMailing);
			
		}

		/**
		 * Runs in two phases. First the recipient list is generated, kept or cleared, depending on
		 * the flags below. Then, if the mailing and its survey allow it, every PENDING mailing
		 * instance is queued for sending. Every exit path unregisters this job from the registry.
		 */
		protected boolean executeEachTime() throws Exception {

			// Puts this job in the registry if no other job holds the mailing ID. The thread is
			// already running at this point, so startExecutor does not start it again.
			startExecutor(surveyMailing, this);

			currentState 				= "Generating";
			this.totalProcessed = 0L;
			this.totalToProcess = 0L;
			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			
			// The flags are computed once from the mailing as loaded when the job was built. For
			// example, a scheduled date in the future and no event give isNotScheduled false and
			// hasScheduledDateReached false.
			boolean isSurveyActive                          = ComQuestRules.getInstance().isSurveyActive(surveyMailing.getSurvey());
			boolean isPending                               = surveyMailing.getState().equals(SurveyMailingState.PENDING.getId());
			boolean isActive                                = surveyMailing.getState().equals(SurveyMailingState.ACTIVE.getId());
			boolean isNotScheduled                          = (StringUtils.isBlank(surveyMailing.getBindToEvent()) && surveyMailing.getScheduledDate() == null);
			boolean hasScheduledDateReached                 = (surveyMailing.getScheduledDate() != null && new Date().after(surveyMailing.getScheduledDate()));
			boolean isBindedToEvent                         = StringUtils.isNotBlank(surveyMailing.getBindToEvent());
			boolean isDynamicRecipientList                  = new Character('Y').equals(surveyMailing.getIsDynamic());
			boolean isBindedToInstanceCreationEvent 		= SurveyStateChange.INSTANCE_CREATION_ON_EACH.toString().equals(surveyMailing.getBindToEvent());
			
			try {
				// The list is left as it is when the mailing is not new and not pending, for
				// example an ACTIVE mailing that is run again. It is also left as it is for a
				// dynamic list that is scheduled for later and not bound to an event.
				if ( (!newlyCreated && !isPending) || 
					 ( (!isNotScheduled && !hasScheduledDateReached) && isDynamicRecipientList && !isBindedToEvent) ) {
					
					// A newly created mailing that reached this branch (dynamic, not yet due, not
					// event-bound) has all its instances deleted here, so it has no recipients at
					// this point.
					if (newlyCreated) {
						
						clearRecipientList(surveyMailing);
						
					}
					
				} else {
					
					// Non-event mailings always get a rebuilt list here. Event-bound ones get one
					// only when newly created, or when bound to instance creation and run again.
					// For example, a pending FILL-bound mailing that is not new matches none of
					// these, so its instances come only from processMailingsForSurveyEvent.
					if ( (isBindedToEvent && newlyCreated) || 
						 (!isBindedToEvent) ||
						 (isBindedToInstanceCreationEvent && !newlyCreated) )
						
					createRecipientList(surveyMailing, this);
					
				}

				// Marks the generation phase as complete for progress readers. If no list was
				// built, both counters stay 0.
				this.totalProcessed = totalToProcess;
				
				// Sends only for pending mailings, where an instance-creation-bound one also needs
				// an active survey, or for active mailings on an active survey. The mailing must
				// also be unscheduled, due, or event-bound. For example, an ACTIVE mailing whose
				// survey is inactive skips sending and keeps its state.
				if ( ((isPending && (!isBindedToInstanceCreationEvent || isSurveyActive)) || (isActive && isSurveyActive)) &&
				     (isNotScheduled || hasScheduledDateReached || isBindedToEvent) ) {
					
					// The survey is reloaded to reach its target and account. The resulting
					// profile account turns each recipient's stored parameter list into the bean
					// used by the body template.
					Survey survey = comQuestDB.getSurveyDataSet().get(surveyMailing.getSurvey().getId().toString());
					IProfileAccount<IBeanAttributes> profile = ComQuestAPI.getTargetProfile(survey.getTarget().getId()).getAccountInstance(survey.getAccount().getId());
					
					currentState 				= "Scheduling";
					this.totalProcessed = 0L;

					// Selects this mailing's PENDING instances. The joins load the survey
					// instance, profile instance and account profile that sendMailForRecipient
					// reads. Sorting by profile instance ID keeps each person's instances next to
					// each other, which the digest grouping relies on.
					Query<SurveyMailingInstance> instancesQuery = comQuestDB.getSurveyMailingInstanceDataSet().query();
					instancesQuery.equals(SurveyMailingInstance.FK().surveyMailing().ID(), surveyMailing.getId().toString());
					instancesQuery.equals("state", SurveyMailingInstanceState.PENDING.getId().toString());
					instancesQuery.addJoin(SurveyMailingInstance.FK().surveyMailing(), JoinType.NORMAL);
					instancesQuery.addJoin(SurveyMailingInstance.FK().surveyMailing().survey(), JoinType.NORMAL);
					instancesQuery.addJoin(SurveyMailingInstance.FK().surveyInstance(), JoinType.NORMAL);
					instancesQuery.addJoin(SurveyMailingInstance.FK().surveyInstance().profileInstance(), JoinType.NORMAL);
					instancesQuery.addJoin(SurveyMailingInstance.FK().surveyInstance().profileInstance().accountProfile(), JoinType.NORMAL);
					instancesQuery.sortBy(SurveyMailingInstance.FK().surveyInstance().profileInstance().ID());

					try {
						// Digest mode sends one email per profile instance that covers all of that
						// person's pending survey instances.
						if (surveyMailing.getIsDigest().equals('Y')) {
							Long previousProfileInstanceID								= null;
							List<SurveyMailingInstance> mailingInstancesForByPerson 	= null;
							for (SurveyMailingInstance surveyMailingInstance : instancesQuery.asList()) {
								if (stopProcess) {
									break;
								}
								try {
									
									// A change of profile instance ID closes the current group.
									// For example, IDs 5, 5, 7 send the group [5, 5] when 7
									// arrives, and [7] is sent after the loop.
									if (previousProfileInstanceID == null || 
											mailingInstancesForByPerson == null ||   
											!previousProfileInstanceID.equals(surveyMailingInstance.getSurveyInstance().getProfileInstance().getId())) {
										
										if (mailingInstancesForByPerson != null) {
											try {
												// The bean is built from the first instance's
												// parameter list, because every instance in the
												// group shares the same profile instance.
												IBeanAttributes bean = profile.getBusinessObjectForParameters(CollectionUtils.stringToKeyValueMap(mailingInstancesForByPerson.get(0).getSurveyInstance().getProfileInstance().getParameterList()));
												sendMailForRecipient(mailingInstancesForByPerson, bean, profile);
												// The whole group counts as one pooled mail, checked
												// on its first instance, because
												// sendMailForRecipient gives every instance in the
												// group the same state.
												if (mailingInstancesForByPerson.get(0).getState().equals(SurveyMailingInstanceState.IN_PROGRESS.getId())) mailsAddedToPool++;
											} catch (Exception groupException) {
												// If the group fails, every instance in it is marked
												// FAILED. The feedback is the exception message, or
												// the exception's class name when the message is
												// null.
												for (SurveyMailingInstance groupInstance : mailingInstancesForByPerson) {
													groupInstance.setState(SurveyMailingInstanceState.FAILED.getId());
													groupInstance.setFeedback(groupException.getMessage() == null ? groupException.getClass().getCanonicalName() : groupException.getMessage());
													comQuestDB.getSurveyMailingInstanceDataSet().update(groupInstance);
												}
												(
													new BusinessException("Cannot send email", groupException)
												).addToExceptionContext("mailingInstancesForByPerson", mailingInstancesForByPerson)
												 .log(LogLevel.ERROR);
											}
										}
										
										mailingInstancesForByPerson 	= new ArrayList<SurveyMailingInstance>();
										previousProfileInstanceID 		= surveyMailingInstance.getSurveyInstance().getProfileInstance().getId();
									}
									mailingInstancesForByPerson.add(surveyMailingInstance);
									
								} catch (Exception e) {
									surveyMailingInstance.setState(SurveyMailingInstanceState.FAILED.getId());
									surveyMailingInstance.setFeedback(e.getMessage() == null ? e.getClass().getCanonicalName() : e.getMessage());
									comQuestDB.getSurveyMailingInstanceDataSet().update(surveyMailingInstance);
									(
										new BusinessException("Cannot send email", e)
									).addToExceptionContext("surveyMailingInstance", surveyMailingInstance)
									 .log(LogLevel.ERROR);
								}
								// Counts instances examined, not mails sent, so at the end it
								// matches the number of pending instances unless a stop request
								// breaks the loop.
								this.totalProcessed++;
							}
							// Sends the last group, which the loop never sends because no later ID
							// follows it. This also runs after a stop request, so the partial
							// group is still sent.
							if (mailingInstancesForByPerson != null) {
								try {
									IBeanAttributes bean = profile.getBusinessObjectForParameters(CollectionUtils.stringToKeyValueMap(mailingInstancesForByPerson.get(0).getSurveyInstance().getProfileInstance().getParameterList()));
									sendMailForRecipient(mailingInstancesForByPerson, bean, profile);
									if (mailingInstancesForByPerson.get(0).getState().equals(SurveyMailingInstanceState.IN_PROGRESS.getId())) mailsAddedToPool++;
								} catch (Exception e) {
									(
										new BusinessException("Cannot send email", e)
									).addToExceptionContext("mailingInstancesForByPerson", mailingInstancesForByPerson)
									 .log(LogLevel.ERROR);
								}
							}
						} else {
							// Non-digest mode sends one email for each pending instance.
							for (SurveyMailingInstance surveyMailingInstance : instancesQuery.asList()) {
								if (stopProcess) {
									break;
								}
								try {
		
										IBeanAttributes bean = profile.getBusinessObjectForParameters(CollectionUtils.stringToKeyValueMap(surveyMailingInstance.getSurveyInstance().getProfileInstance().getParameterList()));
										sendMailForRecipient(surveyMailingInstance, bean, profile);
										// Instances that sendMailForRecipient marks FAILED, for
										// example because no address was found, are not counted.
										if (surveyMailingInstance.getState().equals(SurveyMailingInstanceState.IN_PROGRESS.getId())) mailsAddedToPool++;

								} catch (Exception e) {
									surveyMailingInstance.setState(SurveyMailingInstanceState.FAILED.getId());
									surveyMailingInstance.setFeedback(e.getMessage() == null ? e.getClass().getCanonicalName() : e.getMessage());
									comQuestDB.getSurveyMailingInstanceDataSet().update(surveyMailingInstance);
									(
										new BusinessException("Cannot send email", e)
									).addToExceptionContext("surveyMailingInstance", surveyMailingInstance)
									 .log(LogLevel.ERROR);
								}
								
								this.totalProcessed++;
		
							}
						}
						
						
						// A pending event-bound mailing becomes ACTIVE so later events keep
						// feeding it. An unscheduled or due mailing becomes SENT, unless a stop
						// request cut the sending short. An active event-bound mailing that is
						// not yet due keeps its state.
						if (isPending && isBindedToEvent){
							changeMailingToActive(true);
						} else if ( !stopProcess && (isNotScheduled || hasScheduledDateReached) ){
							changeMailingToProcessed(true);
						}

					} catch (Exception e) {
						// A failure during sending marks the mailing FAILED and unregisters the
						// job. The RuntimeException thrown here is caught again by the outer
						// handler, which repeats the FAILED update and wraps the exception once
						// more.
						try {
							changeMailingToProcessed(false);
						} catch (DataSetException e1) {
							e1.printStackTrace();
						}
						unregisterExecutor(surveyMailing.getId(), this);
						throw new RuntimeException(e);
					}

					
				}
				

			} catch (Exception e) {
				// Any failure in either phase marks the mailing FAILED, unregisters the job and
				// ends it with a RuntimeException.
				e.printStackTrace();
				try {
					changeMailingToProcessed(false);
				} catch (DataSetException e1) {
					e1.printStackTrace();
				}
				unregisterExecutor(surveyMailing.getId(), this);
				throw new RuntimeException(e); 
			} 
			
			// Normal end. The registry entry is removed only if it still points to this job.
			unregisterExecutor(surveyMailing.getId(), this);
			return true;
			
		}

		public String getCurrentState() {
			return currentState;
		}

		/**
		 * Final only once the job has finished. processMailing reads it after join.
		 */
		public long getMailsAddedToPool() {
			return mailsAddedToPool;
		}

		public Long getTotalProcessed() {
			return totalProcessed;
		}

		public void setTotalProcessed(Long totalProcessed) {
			this.totalProcessed = totalProcessed;
		}

		public Long getTotalToProcess() {
			return totalToProcess;
		}

		public void setTotalToProcess(Long totalToProcess) {
			this.totalToProcess = totalToProcess;
		}

		public boolean isStopProcess() {
			return stopProcess;
		}

		/**
		 * Only sets the flag. The instance being sent finishes, the loop stops before the next
		 * one, and the mailing is then not marked SENT.
		 */
		public void stopProcess() {
			this.stopProcess = true;
		}
		

	}

	/**
	 * Maps each mailing ID to the job that owns it. Entries are added only in startExecutor and
	 * removed only in unregisterExecutor, so there is at most one registered job per mailing.
	 */
	private static Map<Long, SurveyMailingProcessorThread> mailingListProcessorThread = new ConcurrentHashMap<Long, SurveyMailingProcessorThread>();
	
	/**
	 * Removes the entry for the mailing only while it still belongs to the given thread.
	 */
	private static synchronized void unregisterExecutor(Long surveyMailingID, SurveyMailingProcessorThread executor) {
		// Compares by identity so that a job ending late cannot remove a newer job's entry. For
		// example, if job A is discarded and job B is registered, A's later call leaves B in
		// place.
		if (mailingListProcessorThread.get(surveyMailingID) == executor) {
			mailingListProcessorThread.remove(surveyMailingID);
		}
	}
	
	/**
	 * Returns true if the mailing list worker is processing
	 * 
	 * @param surveyMailingID
	 * @return
	 */
	public static boolean isMailingProcessing (Long surveyMailingID) {
		// True from registration until unregistration. After discardMailingProcessingThread it is
		// false even while the old thread finishes its current item.
		return mailingListProcessorThread.containsKey(surveyMailingID);
	}
	
	/**
	 * Returns the mailing list processor thread for the given ID if it exists, else returns null
	 * 
	 * @param surveyMailingID
	 * @return
	 */
	public static SurveyMailingProcessorThread getMailingProcessingThread (Long surveyMailingID) {
		return mailingListProcessorThread.get(surveyMailingID);
	}
	
	
	/**
	 * Clear the recipient list instances for a given surveymailing
	 * 
	 * @param surveyMailing the surveymailing to clear the pending email instances
	 * 
	 * @throws MailingListIsNotAvailableForProcessing
	 * @throws DataSetException
	 */
	public static void clearRecipientList(SurveyMailing surveyMailing) throws MailingListIsNotAvailableForProcessing, DataSetException {
		
		Chronometer crono = new Chronometer();
		crono.start();
		
		// Only PENDING or ACTIVE mailings can be cleared; any other state throws before anything
		// is deleted.
		DIFLogger.getLogger().debug("Clear mailing list: [" + surveyMailing.getId() + "] - " + surveyMailing.getTitle());
		
		if (!isMailingAvailableForProcessing (surveyMailing)) {
			throw new MailingListIsNotAvailableForProcessing(surveyMailing);
		}
		
		Session      session              = ComQuestFactory.getSession();
		// Joins the caller's transaction if one is active. Otherwise it opens its own and commits
		// or rolls back only that one.
		boolean      hasTransactionActive = session.getTransaction().isActive();

		if (!hasTransactionActive) session.beginTransaction();
				
		StringBuffer buffer = new StringBuffer();
		// Deletes every instance of the mailing, whatever its state, with one SQL statement on the
		// session's JDBC connection.
		buffer.append("delete from comquest.survey_mailing_instance ");
		buffer.append("where survey_mailing_id = " + surveyMailing.getId() + " ");
		
		Connection     hibernateConnection = ComQuestFactory.getSession().connection();
		Statement      statement           = null;
		
		try {
			statement = hibernateConnection.createStatement();
			statement.execute(buffer.toString());
			statement.close();
			hibernateConnection.close();
		} catch (SQLException e) {
			try {
				if (statement != null) statement.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// Rolls back only a transaction that this method began, then reports the SQL error as
			// a DataSetException.
			if (!hasTransactionActive) session.getTransaction().rollback();
			throw new DataSetException(e);
		}
		
		if (!hasTransactionActive) session.getTransaction().commit();
		
		DIFLogger.getLogger().debug("Clear mailing list: [" + surveyMailing.getId() + "] - " + surveyMailing.getTitle() + " | Completed in " + crono.getTimePassedAsFormattedString());
		
	}
	
	/**
	 * Create the recipient list according to the defined parameters
	 * 
	 * @param surveyMailing the surveymailing to create the recipientlist
	 * @return the generated records counter (always 0, progress is reported through the processor thread)
	 * @throws MailingListIsNotAvailableForProcessing
	 * @throws DataSetException
	 * @throws ParseException
	 * @throws UnsupportedEncodingException 
	 * @throws IdentityManagerException 
	 */
	public static Long createRecipientList(SurveyMailing surveyMailing, SurveyMailingProcessorThread surveyMailingProcessorThread) throws MailingListIsNotAvailableForProcessing, DataSetException, ParseException, 
																					  UnsupportedEncodingException, IdentityManagerException {

		Chronometer crono = new Chronometer();
		crono.start();
		
		DIFLogger.getLogger().debug( "Creating mailing list: [" + surveyMailing.getId() + "] - " + surveyMailing.getTitle());
		DIFLogger.getLogger().debug( "Processor thread: " + surveyMailingProcessorThread.toString());
		
		// Deletes the old instances first so that rebuilding does not leave duplicates. This also
		// throws if the mailing is not PENDING or ACTIVE.
		clearRecipientList (surveyMailing);
		
		Query<SurveyInstance> querySurveyInstances = getSurveyInstancesQueryForMailingConfiguration(surveyMailing);
		
		// Event-bound mailings are limited to survey instances in the states that event produces:
		// PENDING for instance creation, FILLED or CLOSED for fill. Other events add no state
		// filter.
		if (StringUtils.isNotBlank(surveyMailing.getBindToEvent())) {
			if (SurveyStateChange.INSTANCE_CREATION_ON_EACH.toString().equalsIgnoreCase(surveyMailing.getBindToEvent())) {
				querySurveyInstances.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING.getId().toString());
			} else if (SurveyStateChange.FILL.toString().equalsIgnoreCase(surveyMailing.getBindToEvent())) {
				querySurveyInstances.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.FILLED.getId() + "," + SurveyStates.CLOSED.getId());
			}
		}
		
		long totalGenerated = 0L;
		
		// Resets progress and sets the total to the number of matching survey instances, so
		// readers can show done-of-total during the Generating phase.
		surveyMailingProcessorThread.setTotalProcessed(totalGenerated);
		surveyMailingProcessorThread.setTotalToProcess(querySurveyInstances.count());
		
		CreateListProcessor processor = new CreateListProcessor(surveyMailingProcessorThread, surveyMailing);
		// Hands each matching survey instance to the processor, which is tied to this job and
		// mailing; cleanUp runs once after the last one.
		querySurveyInstances.processList(processor);
		processor.cleanUp();
		
		DIFLogger.getLogger().debug( "Creating mailing list: [" + surveyMailing.getId() + "] - " + surveyMailing.getTitle() + " | Completed in " + crono.getTimePassedAsFormattedString());
		
		return totalGenerated;
		
	}
	
	/**
	 * Resolves the survey's target profile, then that profile's instance for the account and the
	 * stored business-key string.
	 */
	private static IProfileInstance<IBeanAttributes> getProfileInstance (Long accountID, Long targetID, String businessKeys) throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, IdentityManagerException, ConfigurationException {
		IProfile<IBeanAttributes> profile = ComQuestAPI.getTargetProfile(targetID);
		return profile.getInstance(accountID, businessKeys);
	}

	/**
	 * Reloads the survey and profile instance to get the account, target and parameter list. It
	 * commits only a transaction that it began itself.
	 */
	private static IProfileInstance<IBeanAttributes> getProfileInstance (SurveyInstance surveyInstance) throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, IdentityManagerException, ConfigurationException {
		IComQuestService comQuestDB      = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		Session		 	 session 		 = ComQuestFactory.getSession();
		boolean 	     hasTransactionActive = session.getTransaction().isActive();

		if (!hasTransactionActive) session.beginTransaction();
		
		Survey survey = comQuestDB.getSurveyDataSet().get(surveyInstance.getSurvey().getId().toString());
		ProfileInstance profileInstance = comQuestDB.getProfileInstanceDataSet().get(surveyInstance.getProfileInstance().getId().toString());

		IProfileInstance<IBeanAttributes> profileInstanceObj = getProfileInstance (survey.getAccount().getId(), survey.getTarget().getId(), profileInstance.getParameterList());
		
		if (!hasTransactionActive) session.getTransaction().commit();
		return profileInstanceObj;
	}
	
	/**
	 * Returns the query for the survey instances matching the filter parameters defined in the mailing
	 * 
	 * @param surveyMailing the corresponding surveyMailing
	 * @return the query for the matching survey instances for the defined mailing parameters
	 * @throws UnsupportedEncodingException
	 * @throws IdentityManagerException
	 */
	protected static Query<SurveyInstance> getSurveyInstancesQueryForMailingConfiguration (SurveyMailing surveyMailing) throws DataSetException, ParseException, UnsupportedEncodingException, IdentityManagerException {
		// Builds the shared recipient query: instances of the mailing's survey joined to their
		// profile instance, narrowed by the mailing's stored filters and by its creator's
		// restrictions. createRecipientList and processMailingsForSurveyEvent both extend it.
		IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		
		Query<SurveyInstance> querySurveyInstances = comQuestDB.getSurveyInstanceDataSet().query();
		querySurveyInstances.equals(SurveyInstance.FK().survey().ID(), surveyMailing.getSurvey().getId().toString());
		
		querySurveyInstances.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL);

		// Unless the filter list equals the marker compared here, it is decoded into named values.
		// A missing name gives null and adds no condition.
		if (!"\u00abNONE\u00bb".equals(surveyMailing.getFilterList())) {
			Map<String, String> filterValues            = ComQuestUtils.decodeParams(surveyMailing.getFilterList());

			String mailingprofileInstanceName 			= filterValues.get("profileInstanceName");
			String mailingsurveyTitleFilter  			= filterValues.get("surveyTitleFilter");
			String mailingsurveyStateFilter 			= filterValues.get("surveyStateFilter");
			String mailingvalidReponseFilter 			= filterValues.get("validReponseFilter");
			String mailingstartDateFilter 				= filterValues.get("startDateFilter");
			String mailingendDateFilter 				= filterValues.get("endDateFilter");
							
			if (mailingsurveyStateFilter != null) {
				querySurveyInstances.equals(SurveyInstance.FK().surveyState().ID(), mailingsurveyStateFilter);
			}
			// A validity value of "A" adds no condition; any other value must equal
			// isValidResponse.
			if (mailingvalidReponseFilter != null && !"A".equals(mailingvalidReponseFilter)) {
				querySurveyInstances.equals("isValidResponse", mailingvalidReponseFilter);
			}
			if (mailingstartDateFilter != null) {
				// The start date is inclusive on fillDate.
				querySurveyInstances.graterOrEqualsThan("fillDate", mailingstartDateFilter);
			}
			if (mailingendDateFilter != null) {
				// The end date is moved forward one day and compared with strict less-than, so for
				// end date D an instance filled at any time on D still matches.
				Calendar endCalendarFilter = Calendar.getInstance();
				endCalendarFilter.setTime(DateUtils.stringToSimpleDate(mailingendDateFilter));
				endCalendarFilter.add(Calendar.DATE, 1);
				querySurveyInstances.lesserThan("fillDate", DateUtils.simpleDateToString(endCalendarFilter.getTime()));
			}
	
				// The title text may match either the instance title or the survey title, combined
				// in one OR filter set.
				if (StringUtils.isNotBlank(mailingsurveyTitleFilter)) {
					((FilterSet) querySurveyInstances.filterSet(ConditionOperator.OR)).like("title", mailingsurveyTitleFilter)
					                                                                  .like(SurveyInstance.FK().survey().TITLE(), mailingsurveyTitleFilter);
				}
	
			if (StringUtils.isNotBlank(mailingprofileInstanceName)) {			
				querySurveyInstances.like(SurveyInstance.FK().profileInstance().BUSINESSNAME(), mailingprofileInstanceName);
			}
		}
		
		// Get user restrict params
		if (StringUtils.isNotBlank(surveyMailing.getCreatedBy())) {
			// Looks up the mailing creator's user row for the survey's account. Custom parameters
			// on that row limit which recipients the creator may reach.
			Query<AccountUser> accountUserQuery = comQuestDB.getAccountUserDataSet()
					.query()
					.equals("userId", surveyMailing.getCreatedBy())
					.equals(AccountUser.FK().account().ID(), surveyMailing.getSurvey().getAccount().getId().toString());
			
			AccountUser createdByAccountUser = accountUserQuery.singleValue();
			if (createdByAccountUser != null && StringUtils.isNotBlank(createdByAccountUser.getCustomParams())) {
				IIdentityManager identityManager     = (IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
				IDIFUser createdByUser               = identityManager.getUser(createdByAccountUser.getUserId());
				// Members of AccountAdministrators get no restriction; every other creator adds
				// one SQL filter per restriction value.
				if (!createdByUser.getGroupIDs().contains("AccountAdministrators")) {
					for (String filter : ComQuestUtils.getUserRestrictParamsForFilter(createdByAccountUser.getCustomParams())) {
						// Escape quotes so the value stays inside the SQL literal
						String safeFilter = filter.replace("'", "''");
						// Test filter according to each filter parameter
						StringBuffer filterBuffer = new StringBuffer();
						// A value F matches when it is followed by a comma or ends the text, in
						// either parameter_list or business_data. The {alias} placeholder is tied
						// to the profile instance join passed to the Filter.
						filterBuffer.append("( {alias}.parameter_list like '%" + safeFilter + ",%'");
						filterBuffer.append(" or {alias}.parameter_list like '%" + safeFilter + "'");
						filterBuffer.append(" or {alias}.business_data like '%" + safeFilter + ",%'");
						filterBuffer.append(" or {alias}.business_data like '%" + safeFilter + "')");
						querySurveyInstances.addFilter(new Filter(FilterType.SQL, filterBuffer.toString(), SurveyInstance.FK().profileInstance()));
					}
				}
			}
		}
		
		return querySurveyInstances; 
		
	}
	

	/**
	 * Creates and initiates the processor thread for the survey mailing
	 * 
	 * @param session the DIF Session
	 * @param surveyMailing the surveyMailing to process
	 * @param newlyCreated if the mailing was created right now, for forcing the creation of the list
	 * @param processInTheBackground if the mailing list processing is going to be executed in the background and imediatly released for the caller
	 * 
	 * @return the number of mails added to the pool, or null when processing in the background
	 * @throws MailingListIsNotAvailableForProcessing 
	 * @throws DataSetException 
	 * @throws InterruptedException 
	 */
	public static Long processMailing(IDIFSession session, SurveyMailing surveyMailing, boolean newlyCreated, boolean processInTheBackground) throws MailingListIsNotAvailableForProcessing, DataSetException, ParseException, InterruptedException {
		
		// Refuses mailings that are not PENDING or ACTIVE before any job is created.
		if (!isMailingAvailableForProcessing (surveyMailing)) {
			throw new MailingListIsNotAvailableForProcessing(surveyMailing);
		}
		
		MailingListWorker workerInstance = new MailingListWorker();
		// The job is an inner class, so it needs an outer MailingListWorker instance.
		SurveyMailingProcessorThread executor = workerInstance.new SurveyMailingProcessorThread(session, surveyMailing, newlyCreated);
		// If a job is already registered for this mailing, that job is returned and the new one is
		// never started. The caller then waits on, and reads counts from, the running job.
		executor = startExecutor(surveyMailing, executor);

		if (processInTheBackground) {
			// Background callers get null at once; the job goes on running and unregisters itself
			// when done.
			return null;
		} else {
			// Blocks until the job thread ends, so getMailsAddedToPool then holds the final count.
			executor.join();
		}
		
		return executor.getMailsAddedToPool();
	}
	
	/**
	 * Synchronized together with unregisterExecutor, so the check and the put cannot interleave
	 * with a removal or with another registration for the same mailing.
	 */
	private static synchronized SurveyMailingProcessorThread startExecutor(SurveyMailing surveyMailing,
			SurveyMailingProcessorThread executor) throws InterruptedException {
		SurveyMailingProcessorThread previousThreadForMailing = mailingListProcessorThread.get(surveyMailing.getId());
		if (previousThreadForMailing != null && previousThreadForMailing != executor) {
			DIFLogger.getLogger().debug( "Previous worker thread for "
					+ "Mailing exists and it kept running [" + surveyMailing.getId() + "] "
					+ surveyMailing.getTitle());
			return previousThreadForMailing;
		} else {
			DIFLogger.getLogger().debug( "Starting worker thread for "
					+ "Mailing [" + surveyMailing.getId() + "] "
					+ surveyMailing.getTitle());
			mailingListProcessorThread.put(surveyMailing.getId(), executor);
			// Starts only a thread that has never run. executeEachTime calls this with its own
			// running thread, where start would fail.
			if (executor.getState().equals(Thread.State.NEW)) {
				executor.start();
			}
			return executor;
		}
	}

	/**
	 * Checks if the given mailing is available for processing
	 * 
	 * @param surveyMailing the corresponding surveyMailing
	 */
	public static boolean isMailingAvailableForProcessing(SurveyMailing surveyMailing) {
		return surveyMailing.getState().equals(SurveyMailingState.PENDING.getId()) || surveyMailing.getState().equals(SurveyMailingState.ACTIVE.getId());
	}
	
	/**
	 * Applies one survey instance's state change to every PENDING or ACTIVE mailing of its survey
	 * that is bound to that event. It creates, or resets to PENDING, the matching mailing
	 * instance, and for FILL sends it at once. A null instance does nothing.
	 */
	public static void processMailingsForSurveyEvent (SurveyInstance surveyInstance, SurveyStateChange stateChange) throws DataSetException, ParseException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException, RuleGroupException, MissingContextException {
		if (surveyInstance != null) {
			IComQuestService         comQuestDB              	 = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		    Session                        session               = ComQuestFactory.getSession();
		    boolean                        hasTransactionActive  = session.getTransaction().isActive();

			if (!hasTransactionActive) session.beginTransaction();

			Query<SurveyMailing>   queryMailings       		= comQuestDB.getSurveyMailingDataSet().query();
			queryMailings.equals(SurveyMailing.FK().survey().ID(), surveyInstance.getSurvey().getId().toString());
			queryMailings.in("state", SurveyMailingState.PENDING.getId().toString() + "," + SurveyMailingState.ACTIVE.getId().toString());
			queryMailings.equals("bindToEvent", stateChange.toString());
			queryMailings.addJoin(SurveyMailing.FK().survey(), JoinType.NORMAL);
			
			Date now = new Date();
			
			for (SurveyMailing surveyMailing : queryMailings.asList()) {
	
		        // Reuses the mailing's own filter query narrowed to this survey instance. A null
		        // result means the instance falls outside the mailing's filters and is skipped.
		        SurveyInstance matchedSurveyInstance = getSurveyInstancesQueryForMailingConfiguration(surveyMailing).equals("id", surveyInstance.getId().toString()).singleValue();
	
				if (matchedSurveyInstance != null) {
					// At most one mailing instance is expected per pair of survey instance and
					// mailing; it is created if none exists.
					SurveyMailingInstance surveyMailingInstance = comQuestDB.getSurveyMailingInstanceDataSet().query().equals(SurveyMailingInstance.FK().surveyInstance().ID(), surveyInstance.getId().toString())
																												     .equals(SurveyMailingInstance.FK().surveyMailing().ID(), surveyMailing.getId().toString())
																												     .singleValue();
					if (surveyMailingInstance == null) {
						surveyMailingInstance =  ComQuestRules.getInstance().createMailingInstanance(surveyMailing, surveyInstance);
					} else if (SurveyStates.REOPENED.getId().equals(surveyInstance.getSurveyState().getId()) && !surveyMailingInstance.getState().equals(SurveyMailingInstanceState.PENDING.getId())) {
						surveyMailingInstance.setState(SurveyMailingInstanceState.PENDING.getId());
						surveyMailingInstance = comQuestDB.getSurveyMailingInstanceDataSet().update(surveyMailingInstance);
					}
					// Sends only a pending instance on a survey whose active flag is 'Y' and whose
					// start date is absent or already past.
					if (surveyMailingInstance != null && 
							surveyMailingInstance.getState().equals(SurveyMailingInstanceState.PENDING.getId()) &&
							new Character('Y').equals(surveyMailing.getSurvey().getIsActive()) &&
							(surveyMailing.getSurvey().getStartDate() == null ||
							surveyMailing.getSurvey().getStartDate().before(now))
							) {
						
						// Commits its own transaction before sending, so the created or updated
						// instance is stored. It then continues in a new transaction, on a fresh
						// session if the old one was closed.
						if (!hasTransactionActive) {
							session.getTransaction().commit();
							if (session.isOpen()) session.flush(); else session = ComQuestFactory.getSession();
							session.beginTransaction();
						}
						
						// Only FILL sends here; for other events the instance stays PENDING for a
						// processor job to pick up.
						if (SurveyStateChange.FILL == stateChange) sendMailForRecipient(surveyMailingInstance);
						
					}
				}
	
			}
			
			// Commits the last transaction only if this method began it.
			if (!hasTransactionActive) session.getTransaction().commit();
		}
	}
	
	/**
	 * Queues one email for a non-empty list of instances from the same mailing, one instance or a
	 * digest group. Every instance in the list ends with the same state: IN_PROGRESS if the mail
	 * was queued, FAILED if no address was found.
	 */
	public static void sendMailForRecipient(List<SurveyMailingInstance> surveyMailingInstances, IBeanAttributes profileInstanceBean, IProfile<IBeanAttributes> profile) throws DataSetException, DocumentRepositoryException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {
		IComQuestService         comQuestDB   = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		IDocumentRepositoryManager documentRepository = (IDocumentRepositoryManager) DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);		
		
		Map <String, String> values = new HashMap<String, String>();
		// The mailing, its subject, body template, email field and attachments are all taken from
		// the first instance.
		SurveyMailing surveyMailing = surveyMailingInstances.get(0).getSurveyMailing();
		
		if (surveyMailingInstances.size() == 1) {
			SurveyMailingInstance surveyMailingInstance = surveyMailingInstances.get(0);			
			String surveyURL = HttpUtils.getBaseURL() + TagLibUtils.getStageLinkWithParameters("FillSurvey", "id=" + surveyMailingInstance.getSurveyInstance().getId());
			
			// Profile classes other than "person" get the plain fill link. A "person" recipient
			// gets only the no-authentication link.
			if (!"person".equals(surveyMailingInstance.getSurveyInstance().getProfileInstance().getAccountProfile().getProfileClassId())) {
				values.put("fillSurveyURL", surveyURL);
			}
			
			Map<String, String> secParams = new HashMap<String, String>();
			// The no-authentication link carries an encrypted token made from the check keyword
			// followed by the survey instance ID, added as an extra query parameter.
			secParams.put(ComQuestUtils.SECURITY_KEY_PARAMETER, ComQuestUtils.getEncrypter().encrypt(ComQuestUtils.ID_CHECK_KEYWORD + surveyMailingInstance.getSurveyInstance().getId().toString()));

			StringBuffer surveyListWithLinks = new StringBuffer();
			StringBuffer surveyListWithNoAuthenticationLinks = new StringBuffer();

			surveyListWithLinks.append("<ul>\n");
			surveyListWithNoAuthenticationLinks.append("<ul>\n");

			if (!"person".equals(surveyMailingInstance.getSurveyInstance().getProfileInstance().getAccountProfile().getProfileClassId())) {
				surveyListWithLinks.append("<li><a href=\""+surveyURL+"\">"+surveyMailingInstance.getSurveyInstance().getTitle()+"</a></li>\n");
			}

			surveyURL += "&" + ComQuestUtils.encodeParams(secParams, false);
			values.put("fillSurveyNoAuthenticationURL", surveyURL);
			surveyListWithNoAuthenticationLinks.append("<li><a href=\""+surveyURL+"\">"+surveyMailingInstance.getSurveyInstance().getTitle()+"</a></li>\n");
			
			surveyListWithLinks.append("</ul>");
			surveyListWithNoAuthenticationLinks.append("</ul>");
			
			values.put("listOfSurveysWithFillSurveyURL", surveyListWithLinks.toString());
			values.put("listOfSurveysWithFillSurveyNoAuthenticationURL", surveyListWithNoAuthenticationLinks.toString());
			
		} else {

			StringBuffer surveyListWithLinks                 = new StringBuffer();
			StringBuffer surveyListWithNoAuthenticationLinks = new StringBuffer();

			surveyListWithLinks.append("<ul>\n");
			surveyListWithNoAuthenticationLinks.append("<ul>\n");

			for (SurveyMailingInstance surveyMailingInstance : surveyMailingInstances) {				
				String surveyURL = HttpUtils.getBaseURL() + TagLibUtils.getStageLinkWithParameters("FillSurvey", "id=" + surveyMailingInstance.getSurveyInstance().getId());
				if (!"person".equals(surveyMailingInstance.getSurveyInstance().getProfileInstance().getAccountProfile().getProfileClassId())) {
					surveyListWithLinks.append("<li><a href=\""+surveyURL+"\">"+surveyMailingInstance.getSurveyInstance().getTitle()+"</a></li>\n");
				}
				Map<String, String> secParams = new HashMap<String, String>();
				secParams.put(ComQuestUtils.SECURITY_KEY_PARAMETER, ComQuestUtils.getEncrypter().encrypt(ComQuestUtils.ID_CHECK_KEYWORD + surveyMailingInstance.getSurveyInstance().getId().toString()));
				surveyURL += "&" + ComQuestUtils.encodeParams(secParams, false);
				values.put("fillSurveyNoAuthenticationURL", surveyURL);
                surveyListWithNoAuthenticationLinks.append("<li><a href=\""+surveyURL+"\">"+surveyMailingInstance.getSurveyInstance().getTitle()+"</a></li>\n");
			}
			
			surveyListWithLinks.append("</ul>");
			surveyListWithNoAuthenticationLinks.append("</ul>");
			
			values.put("listOfSurveysWithFillSurveyURL", surveyListWithLinks.toString());
			values.put("listOfSurveysWithFillSurveyNoAuthenticationURL", surveyListWithNoAuthenticationLinks.toString());
			
		}
		
		// The action carries the mailing instance IDs, tying the queued mail to its instances.
		List<Long>	surveyMailingIDs = new ArrayList<Long>();
		
		for (SurveyMailingInstance surveyMailingInstance : surveyMailingInstances) {
			surveyMailingIDs.add(surveyMailingInstance.getId());
		}
		
		MailingListSendMailAction mailAction = new MailingListSendMailAction(surveyMailingIDs);
		mailAction.setType(MailType.HTML);
		mailAction.setSubject(surveyMailing.getTitle());
				
		// Template fields are filled from the profile bean and from the link values built above.
		mailAction.setBody(TemplateUtils.parseTemplateLine(surveyMailing.getBody(), profileInstanceBean, values));
		
		// Addresses come from the profile, chosen by the mailing's email field option. Any errors
		// are kept in the result.
		ProcessedEmails destinationEmails = profile.getEmailsAccordingToOptionsForInstance(profileInstanceBean, surveyMailing.getEmailField());
		
		// With no address, nothing is queued and every instance is marked FAILED, with the error
		// log as feedback.
		if (!destinationEmails.hasMailsToSend()) {
			for (SurveyMailingInstance surveyMailingInstance : surveyMailingInstances) {
				surveyMailingInstance.setMailTo(destinationEmails.getEmailsAsString());
				surveyMailingInstance.setState(SurveyMailingInstanceState.FAILED.getId());
				surveyMailingInstance.setFeedback(destinationEmails.getErrorLogAsString("<br/>"));
				comQuestDB.getSurveyMailingInstanceDataSet().update(surveyMailingInstance);
			}
		} else {
			
			mailAction.setAddressTo(destinationEmails.getEmailsAsString());

			Query<SurveyMailingAttach> queryAttachements = comQuestDB.getSurveyMailingAttachDataSet()
					.query()
					.equals(SurveyMailingAttach.FK().surveyMailing().ID(), surveyMailing.getId().toString());
			
			List<DocumentRepositoryEntry> attachements = new ArrayList<DocumentRepositoryEntry>();
			// Each attachment row of the mailing is loaded from the document repository and sent
			// with every mail of this mailing.
			for (SurveyMailingAttach attach : queryAttachements.asList()) {
				attachements.add(documentRepository.getDocument(attach.getDocumentId()));	
			}
			if (!attachements.isEmpty()) {
				mailAction.setDocumentRepositoryEntries(attachements);
			}
			
			BulkMailPersistentPool.getPool().addAction(mailAction);
			
			// Records the addresses, the rendered body and any address warnings, then marks every
			// instance IN_PROGRESS.
			for (SurveyMailingInstance surveyMailingInstance : surveyMailingInstances) {
				surveyMailingInstance.setMailTo(destinationEmails.getEmailsAsString());
				surveyMailingInstance.setMailBody(mailAction.getBody());
				surveyMailingInstance.setState(SurveyMailingInstanceState.IN_PROGRESS.getId());
				surveyMailingInstance.setFeedback(destinationEmails.getErrorLogAsString("<br/>"));
				
				comQuestDB.getSurveyMailingInstanceDataSet().update(surveyMailingInstance);
			}
		}
	}

	/**
	 * Single-instance send used by the event path. It reloads the survey instance in a transaction
	 * it owns when none is active.
	 */
	public static void sendMailForRecipient(SurveyMailingInstance surveyMailingInstance) throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {
		IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

		Session 	 session        = ComQuestFactory.getSession();
		boolean      hasTransactionActive = session.getTransaction().isActive();

		if (!hasTransactionActive) session.beginTransaction();

		try {
			SurveyInstance surveyInstance = comQuestDB.getSurveyInstanceDataSet().get(surveyMailingInstance.getSurveyInstance().getId().toString());
			sendMailForRecipient(surveyMailingInstance, surveyInstance);

			if (!hasTransactionActive) session.getTransaction().commit();
		} finally {
			// If this method began the transaction and it is still active here, the commit was not
			// reached because of an exception, so it is rolled back.
			if (!hasTransactionActive && session.getTransaction().isActive()) session.getTransaction().rollback();
		}
	}

	public static void sendMailForRecipient(SurveyMailingInstance surveyMailingInstance, IBeanAttributes profileInstanceBean, IProfile<IBeanAttributes> profile) throws DataSetException, DocumentRepositoryException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {
		ArrayList<SurveyMailingInstance> list = new ArrayList<SurveyMailingInstance>();
		list.add(surveyMailingInstance);
		// Wraps the instance in a one-element list so that single sends share the list method.
		sendMailForRecipient(list, profileInstanceBean, profile);
	}

	public static void sendMailForRecipient(
			SurveyMailingInstance surveyMailingInstance,
			SurveyInstance surveyInstance) throws DefinitionClassNotAnnotated,
			DataSetException, SQLException, PropertyVetoException,
			DocumentRepositoryException, IdentityManagerException,
			InternalFrameworkException, CryptoException,
			UnsupportedEncodingException, RGPDException, ConfigurationException {
		// The resolved profile instance supplies both the template bean and the profile used to
		// look up addresses.
		IProfileInstance<IBeanAttributes> profileInstance = getProfileInstance(surveyInstance);
			
		sendMailForRecipient(surveyMailingInstance, profileInstance.getBusinessObject(), profileInstance);
	}

	public static void discardMailingProcessingThread(
			SurveyMailingProcessorThread surveyMailingProcessorThread) {
		// Sets the stop flag, then unregisters at once, so a new job can be registered for the
		// mailing while the old one finishes its current item.
		surveyMailingProcessorThread.stopProcess();
		unregisterExecutor(surveyMailingProcessorThread.surveyMailing.getId(), surveyMailingProcessorThread);
	}
}
