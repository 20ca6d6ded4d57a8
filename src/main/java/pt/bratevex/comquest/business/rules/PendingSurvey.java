/*
 * Pairs a survey instance with the two fill links that PendingSurveyStatus builds for it, as a
 * plain mutable holder with no checks on its values.
 */
package pt.bratevex.comquest.business.rules;

import pt.bratevex.comquest.model.data.SurveyInstance;

public class PendingSurvey {

    private String           fillURL;
    /**
     * Set to the plain fill link plus an encrypted check of the instance id and a welcomeViewed
     * flag.
     */
    private String           fillURLNoAuthentication;
    private SurveyInstance   surveyInstance;

    public String getFillURL() {

        return fillURL;
    }

    public String getFillURLNoAuthentication() {

        return fillURLNoAuthentication;
    }

    public SurveyInstance getSurveyInstance() {

        return surveyInstance;
    }

    public void setFillURL(String fillURL) {

        this.fillURL = fillURL;
    }

    public void setFillURLNoAuthentication(String fillURLNoAuthentication) {

        this.fillURLNoAuthentication = fillURLNoAuthentication;
    }

    public void setSurveyInstance(SurveyInstance surveyInstance) {

        this.surveyInstance = surveyInstance;
    }

}
