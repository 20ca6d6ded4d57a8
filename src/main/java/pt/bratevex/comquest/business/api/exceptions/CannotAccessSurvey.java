package pt.bratevex.comquest.business.api.exceptions;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.data.Survey;

/**
 * Exception occurs when trying to access a survey with an unavailable state.
 */
public class CannotAccessSurvey extends ComQuestException {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 7144763852915908491L;

    /** The survey. */
    private Survey survey;

    /**
     * Constructor.
     * @param survey The survey
     * @param language The language to display the description to the user
     */
    public CannotAccessSurvey(Survey survey, String language)
    {
        // The text is the language's "cannotAccessSurvey" message followed by "[id - title]", so
        // the survey must be non-null.
        super(
                ComQuestUtils.getComQuestApplicationMessages(language).get("cannotAccessSurvey")
                + "[" + survey.getId() + " - " + survey.getTitle() + "]");
        // The survey is kept so handlers can reach the survey that was refused.
        this.survey = survey;
    }

    /**
     * Gets the survey.
     *
     * @return the survey
     */
    public Survey getSurvey() {
        return survey;
    }

    /**
     * Sets the survey.
     *
     * @param survey the new survey
     */
    public void setSurvey(Survey survey) {
        this.survey = survey;
    }


}
