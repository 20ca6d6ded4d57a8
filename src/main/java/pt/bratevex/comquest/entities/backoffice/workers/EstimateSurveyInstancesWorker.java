/*
 * Estimates how many survey instances a survey would produce, running as a server process worker
 * that reports progress. executeEachTime loads the survey with its target and account profile,
 * then counts the target's generated list to set the progress total. If no target generator has
 * purpose 'S', it ends at once. Otherwise it runs the ComQuest generation flow inside a
 * transaction, using a private generator subclass that counts instead of creating. The subclass
 * shares the worker's runningMessage and progress counters, and its final count becomes both total
 * and current.
 */
package pt.bratevex.comquest.entities.backoffice.workers;

import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AbstractServerProcessWorker;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorSurveyGenerator;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.utils.common.IBeanAttributes;

public class EstimateSurveyInstancesWorker extends AbstractServerProcessWorker {

	/**
	 * Set before generation starts and read by the inner generator on every call, so the label
	 * keeps this base text and only its count suffix changes.
	 */
	public String runningMessage;
	private String language;

	private Long surveyID;

	public EstimateSurveyInstancesWorker(IDIFSession session, Long surveyID, String language) {

		super(session, false);
		this.surveyID = surveyID;
		this.language = language;
	}

	@SuppressWarnings("unchecked")
	protected boolean executeEachTime() throws Exception {

		try {

			// Both joins fetch the target and its account profile in the same query, because the
			// next lines read the profile class id and target id from them; the id filter takes
			// the survey id as a string.
			Survey survey = ((IComQuestService) DIFIoCRegistry.getRegistry()
					.getImplementation(IComQuestService.class)).getSurveyDataSet().query()
					.addJoin(Survey.FK().target(), JoinType.NORMAL)
					.addJoin(Survey.FK().target().accountProfile(), JoinType.NORMAL)
					.equals("id", surveyID.toString()).singleValue();
			IProfile<?> profile = ComQuestAPI
					.getProfile(survey.getTarget().getAccountProfile().getProfileClassId());
			Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(language);
			ITargetInstance<?, ?, ?> targetInstance = profile
					.getTargetInstance(survey.getTarget().getId());

			// Restricts the target instance to this survey before counting, so the total below
			// covers only its elements.
			targetInstance.setFilterSurveyID(surveyID);

			/*
			 * counting all elements to be processed (to present a progressbar
			 * of the process)
			 */

			this.setActionDescription(messages.get("calculatingTotalSurveys"));
			this.setCurrent(0);
			Long targetCount = targetInstance.countGeneratedList(this);
			this.setTotal(targetCount.intValue());

			// The flag turns true if at least one generator has purpose 'S'. With none there is
			// nothing to generate, so progress jumps to the counted total and the process ends
			// without opening a transaction.
			boolean hasGeneratorsToProcess = false;
			if (!targetInstance.getTargetGenerators().isEmpty()) {

				for (TargetGenerator targetGenerator : targetInstance.getTargetGenerators().values()) {
					if (targetGenerator.getGeneratorPurpose().equals('S'))
						hasGeneratorsToProcess = true;
				}
			}
			if (!hasGeneratorsToProcess) {
				this.setCurrent(targetCount.intValue());
				this.setProcessEnded();
			} else {

				/*
				 * generating all elements (to present the . (dot) progressbar
				 * of the process)
				 */
				ComQuestFactory.getSession().beginTransaction();
				// The running message is stored in the field so the inner generator can append
				// counts to it.
				runningMessage = (messages.get("estimatingSurveys"));
				this.setActionDescription(runningMessage);

				// The generator forwards each business-instance pass to this worker's progress and
				// tallies generatedSurveys instead of creating instances.
				CustomTargetBusinessExecutorSurveyGenerator generator = new CustomTargetBusinessExecutorSurveyGenerator(
						surveyID, this);
				pt.bratevex.comquest.business.api.ComQuestAPI.generateSurveyInstances(surveyID,
						generator);
				ComQuestFactory.getSession().getTransaction().commit();
				// Total and current are both overwritten with the tally, so the finished bar reads
				// e.g. 42/42, whatever the earlier element count was.
				this.setTotal(generator.getGeneratedSurveys().intValue());
				this.setCurrent(generator.getGeneratedSurveys().intValue());

				this.setProcessEnded();
			}
		} catch (Exception e) {
			// A transaction is open only if the failure came after beginTransaction in the
			// generating branch, so the check avoids rolling back when none was begun.
			if (ComQuestFactory.getSession().getTransaction().isActive())
				ComQuestFactory.getSession().getTransaction().rollback();
			e.printStackTrace();
			this.setProcessFailed();
		}

		// Returns true on success and failure alike; the outcome is recorded only through
		// setProcessEnded or setProcessFailed.
		return true;
	}

	public Long getSurveyID() {

		return surveyID;
	}

	/**
	 * Generator subclass bound to this worker: its per-instance step only counts and updates the
	 * label, and each business-instance pass also advances the worker's progress.
	 */
	private class CustomTargetBusinessExecutorSurveyGenerator extends
			TargetBusinessExecutorSurveyGenerator {

		private EstimateSurveyInstancesWorker worker;

		public CustomTargetBusinessExecutorSurveyGenerator(Long surveyID,
				EstimateSurveyInstancesWorker worker) throws DataSetException,
				MissingContextException, FlowException {

			super(surveyID);
			this.worker = worker;
		}

		@Override
		protected boolean internalExecute(IBeanAttributes businessInstance,
				IProfileInstance<IBeanAttributes> profileInstance,
				ITargetInstance<IBeanAttributes, IProfile<IBeanAttributes>, IProfileInstance<IBeanAttributes>> targetInstance,
				IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance,
				IBeanAttributes profileGeneratorBeanInstance, TargetGenerator targetGenerator,
				List<SurveyInstance> generatedInstances) throws Exception {

			// only counts the surveys that would be generated, without creating them
			this.generatedSurveys++;

			pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult result = worker
					.getResult();

			// Label example: with current 37 and total 120 it reads the running message plus "
			// (37/120)". The method returns true without calling the superclass step.
			worker.setActionDescription(worker.runningMessage + " (" + result.getCurrentCount()
					+ "/" + result.getTotalCount() + ")");

			return true;
		}

		public void reportBusinessInstancePass(IBeanAttributes businessInstance) {

			// Advances the worker's progress for each business instance, then keeps the superclass
			// handling of the pass.
			worker.incrementCurrent(businessInstance);
			super.reportBusinessInstancePass(businessInstance);
		}
	}
}
