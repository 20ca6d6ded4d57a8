/*
 * Turns each fetched record, cast to SurveyInstance, into a survey mailing through ComQuestRules
 * inside one Hibernate stateless session, reporting progress to the owning processor thread. The
 * constructor opens the session and a transaction. processRecord commits and reopens every 100
 * records, and cleanUp commits the remainder and closes, so cleanUp must follow processing or the
 * last batch stays uncommitted.
 */
package pt.bratevex.comquest.business.utils;

import java.util.List;

import org.hibernate.StatelessSession;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.comquest.model.data.SurveyMailingInstance;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.model.hibernate.HibernateUtil;

class CreateListProcessor implements IListProcessor<SurveyMailingInstance>{

	IComQuestService comQuestDB = (IComQuestService)DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	
	private MailingListWorker.SurveyMailingProcessorThread surveyMailingProcessorThread;
	private StatelessSession session;
	private SurveyMailing surveyMailing;
	/**
	 * Count of records handled, pushed to the thread after each one and used to time the batch
	 * commits.
	 */
	private Long totalGenerated = 0L;

	public CreateListProcessor(
			MailingListWorker.SurveyMailingProcessorThread surveyMailingProcessorThread,
			SurveyMailing surveyMailing) {
		
		this.surveyMailingProcessorThread = surveyMailingProcessorThread;
		this.surveyMailing = surveyMailing;
		this.session = HibernateUtil.getSessionFactory(ComQuestFactory.SESSION_FACTORY_NAME).openStatelessSession();
		this.session.beginTransaction();
		
	}

	public void cleanUp() {
		// Commits the partial last batch; with 250 records, commits at 100 and 200 happened
		// earlier and this one covers the final 50.
		this.session.getTransaction().commit();
		this.session.close();
	}

	public Integer getFetchPageSize() {
		return 100;
	}

	public boolean needsToConvertBeansToObjectArray() {
		return false;
	}

	public void processAllRecords(List<?> list) throws Exception {
		
		for (Object record : list)
			processRecord(record);
		
	}

	public void processRecord(Object record) throws Exception {
		
		// Once the thread asks to stop, later records are skipped without error and the open
		// transaction waits for cleanUp.
		if (!surveyMailingProcessorThread.isStopProcess()) {
						
			SurveyInstance surveyInstance = (SurveyInstance)record;						
			
			ComQuestRules.getInstance().createMailingInstanance(surveyMailing, surveyInstance, session);
			totalGenerated++;
			surveyMailingProcessorThread.setTotalProcessed(totalGenerated);
			
			// Commit and reopen the session every 100 records
			if ((totalGenerated % 100) == 0) {
				// Ending the transaction and opening a fresh session limits each transaction to
				// 100 records' work.
				session.getTransaction().commit();
				session.close();
				session = HibernateUtil.getSessionFactory(ComQuestFactory.SESSION_FACTORY_NAME).openStatelessSession();
				session.beginTransaction();
			}
			
		}
		
	}

}
