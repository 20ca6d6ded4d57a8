package pt.bratevex.comquest.business.api.exceptions;

import pt.bratevex.comquest.model.data.SurveyMailing;

/**
 * The mailing is neither pending nor active, so it cannot be processed.
 */
public class MailingListIsNotAvailableForProcessing extends ComQuestException {

	private static final long serialVersionUID = 1495387226309714725L;

	/** The survey mailing. */
	private SurveyMailing surveyMailing;

	/**
	 * @param surveyMailing the mailing that was refused, must be non-null
	 */
	public MailingListIsNotAvailableForProcessing(SurveyMailing surveyMailing) {
		// No language is given, so the text is fixed English followed by "[id - title]".
		super("The mailing is not available for processing [" + surveyMailing.getId() + " - " + surveyMailing.getTitle() + "]");
		this.surveyMailing = surveyMailing;
	}

	public SurveyMailing getSurveyMailing() {
		return surveyMailing;
	}

	public void setSurveyMailing(SurveyMailing surveyMailing) {
		this.surveyMailing = surveyMailing;
	}
}
