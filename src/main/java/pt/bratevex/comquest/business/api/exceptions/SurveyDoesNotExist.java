package pt.bratevex.comquest.business.api.exceptions;

import pt.bratevex.comquest.business.utils.ComQuestUtils;

/**
 * The requested survey does not exist.
 */
public class SurveyDoesNotExist extends ComQuestException {

	private static final long serialVersionUID = 8213464117542690437L;

	/** The survey ID. */
	private Long surveyID;

	/**
	 * @param surveyID the survey ID, may be null
	 * @param language the language of the message
	 */
	public SurveyDoesNotExist(Long surveyID, String language) {
		// Like SurveyReportDoesNotExist, the message is only the localized text.
		super(ComQuestUtils.getComQuestApplicationMessages(language).get("inexistantSurvey"));
		this.surveyID = surveyID;
	}

	public Long getSurveyID() {
		return surveyID;
	}

	public void setSurveyID(Long surveyID) {
		this.surveyID = surveyID;
	}
}
