/*
 * Shows, for a survey report row, how many of its report instances are in the SENT or GENERATED
 * state out of all its instances, as "done/total" followed by an HTML progress bar. It runs two
 * count queries on the report instance data set, both filtered by the report id. A data access
 * failure is logged and the cell gets null.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Map;

import pt.bratevex.comquest.business.utils.SurveyReportInstanceState;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.comquest.model.data.SurveyReportInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;

/**
 * Shows how many recipients of a survey report were sent or generated, out of the total
 */
public class SurveyReportRecipientsCalcField extends AbstractCalcField {

	private Map<String, String> messages;

	public SurveyReportRecipientsCalcField(Map<String, String> messages) {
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
		// The service is fetched from the IoC registry on each call.
		IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		SurveyReport surveyReport = (SurveyReport) record;

        try {
            long totalRecepients = comQuestDB.getSurveyReportInstanceDataSet().query().equals(SurveyReportInstance.FK().surveyReport().ID(), surveyReport.getId().toString()).count();
            // The state filter receives the two state ids joined by a comma, so an instance in
            // either state is counted.
            long totalSentOrGenerated = comQuestDB.getSurveyReportInstanceDataSet().query()
                    .equals(SurveyReportInstance.FK().surveyReport().ID(), surveyReport.getId().toString())
                    .in("state", SurveyReportInstanceState.SENT.getId().toString() + "," + SurveyReportInstanceState.GENERATED.getId().toString()).count();
            // For example, 4 done out of 10 instances gives "4/10&nbsp;" and a progress element
            // with value 4 and max 10. A report with no instances shows "0/0".
            return totalSentOrGenerated + "/" + totalRecepients + "&nbsp;<progress class=\"width100px\"" + " value=\"" + totalSentOrGenerated + "\" max=\"" + totalRecepients + "\"></progress>";
        } catch (DataSetException exception) {
            // Logs the failure with the report in its context, then returns null so no partial
            // count is shown.
            new BusinessException("Error calculating the survey report generated recipients caculated field", exception)
	            .addToExceptionContext("report", surveyReport)
	            .log(LogLevel.ERROR);
            return null;
        }
	}

}
