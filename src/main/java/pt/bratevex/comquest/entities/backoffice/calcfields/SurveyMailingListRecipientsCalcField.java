/*
 * Renders a grid cell for a survey mailing row as a counter plus an HTML progress bar. If a
 * mailing processor thread is registered for the mailing's id, the cell shows that thread's
 * current state and its processed/total counts. Otherwise it counts the mailing's instances in the
 * data store, first all of them and then only those in the SENT state, and shows sent/total. A
 * data access failure is logged and the cell gets null.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Map;

import pt.bratevex.comquest.business.utils.MailingListWorker;
import pt.bratevex.comquest.business.utils.SurveyMailingInstanceState;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.comquest.model.data.SurveyMailingInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;

/**
 * Shows the processing progress of a survey mailing, or the sent / total recipients when it is not being processed
 */
public class SurveyMailingListRecipientsCalcField extends AbstractCalcField {

	private Map<String, String> messages;

	public SurveyMailingListRecipientsCalcField(Map<String, String> messages) {
		super();
		this.messages = messages;
	}

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record,
			String calcFieldID) {
		// The service is looked up in the IoC registry on every call, not cached in a field.
		IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		SurveyMailing surveyMailing = (SurveyMailing) record;
        // A null result means no thread is processing this mailing, so the stored counts are used
        // instead.
        MailingListWorker.SurveyMailingProcessorThread mailingListProcessor = MailingListWorker.getMailingProcessingThread(surveyMailing.getId());

        if (mailingListProcessor != null) {

            // For example, a thread in state S that has processed 30 of 120 gives "S |
            // 30/120&nbsp;" followed by a progress element with value 30 and max 120.
            return mailingListProcessor.getCurrentState() + " | " + mailingListProcessor.getTotalProcessed() + "/" + mailingListProcessor.getTotalToProcess() + "&nbsp;<progress class=\"width100px\"" + " value=\"" + mailingListProcessor.getTotalProcessed() + "\" max=\"" + mailingListProcessor.getTotalToProcess() + "\"></progress>";

        } else {

            try {
                // Both counts filter instances by the mailing id as a string. With no instances,
                // both are 0 and the cell reads "0/0".
                long totalRecepients = comQuestDB.getSurveyMailingInstanceDataSet().query().equals(SurveyMailingInstance.FK().surveyMailing().ID(), surveyMailing.getId().toString()).count();
                // Same filter as the total, narrowed to instances whose state is the SENT state
                // id.
                long totalSent = comQuestDB.getSurveyMailingInstanceDataSet().query().equals(SurveyMailingInstance.FK().surveyMailing().ID(), surveyMailing.getId().toString()).in("state", SurveyMailingInstanceState.SENT.getId().toString()).count();
                return totalSent + "/" + totalRecepients + "&nbsp;<progress class=\"width100px\"" + " value=\"" + totalSent + "\" max=\"" + totalRecepients + "\"></progress>";
            } catch (DataSetException exception) {
                // The error is logged with the mailing in its context. The cell value is null
                // rather than a partial count.
                new BusinessException("Error calculating survey mailing list recepient actions list", exception).addToExceptionContext("mailing", surveyMailing).log(LogLevel.ERROR);
                return null;
            }
        }
	}

}
