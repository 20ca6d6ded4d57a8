package pt.bratevex.comquest.business.api.exceptions;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.data.SurveyReport;

/**
 * The report has already been generated, so it cannot be processed again.
 */
public class ReportIsNotAvailableForProcessing extends ComQuestException {

	private static final long serialVersionUID = -6003175288546618870L;

	/** The survey report. */
	private SurveyReport surveyReport;

	/**
	 * @param surveyReport the report that was refused, must be non-null
	 * @param language the language of the message
	 */
	public ReportIsNotAvailableForProcessing(SurveyReport surveyReport, String language) {
		// The language's "reportIsNotAvailableForProcessing" message followed by "[id - title]".
		super(ComQuestUtils.getComQuestApplicationMessages(language).get("reportIsNotAvailableForProcessing")
				+ "[" + surveyReport.getId() + " - " + surveyReport.getTitle() + "]");
		this.surveyReport = surveyReport;
	}

	public SurveyReport getSurveyReport() {
		return surveyReport;
	}

	public void setSurveyReport(SurveyReport surveyReport) {
		this.surveyReport = surveyReport;
	}
}
