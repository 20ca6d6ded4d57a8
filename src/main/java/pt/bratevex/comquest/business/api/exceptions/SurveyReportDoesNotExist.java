package pt.bratevex.comquest.business.api.exceptions;

import pt.bratevex.comquest.business.utils.ComQuestUtils;

/**
 * The Class SurveyReportDoesNotExist.
 */
public class SurveyReportDoesNotExist extends ComQuestException {

    /** The reportID.*/
    private Long reportID;

    /**
     * Constructor.
     * @param reportID
     * @param language
     */
    public SurveyReportDoesNotExist(Long reportID, String language) {
        // The message is only the localized "inexistantSurveyReport" text and never includes the
        // report id.
        super(ComQuestUtils.getComQuestApplicationMessages(language).get("inexistantSurveyReport") );
        // The id is kept separately, may be null, and is readable through getReportID.
        this.reportID = reportID;
    }

    /**
     * The serial version UID for this class.
     */
    private static final long serialVersionUID = 5962255299323401243L;

    /**
     * Gets the report ID.
     *
     * @return the report ID
     */
    public Long getReportID() {
        return reportID;
    }

    /**
     * Sets the report ID.
     *
     * @param id the new report ID
     */
    public void setReportID(Long id){
        reportID = id;
    }


}
