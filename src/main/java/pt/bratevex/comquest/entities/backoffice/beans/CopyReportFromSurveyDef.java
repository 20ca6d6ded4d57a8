package pt.bratevex.comquest.entities.backoffice.beans;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/** This class is a bean for the "Make a Copy of one or more Reports from a survey". */
public class CopyReportFromSurveyDef {
	
	private static final String SESSION_ID_TO_PERSIST = "Copy Reports from survey def SESSION ID";
	
	/** Returns the definition kept in session when it belongs to the given survey ID.
	 * Otherwise a new definition for that survey, with no report IDs, is returned. */
	public static CopyReportFromSurveyDef getFromSession(Long surveyID, IDIFSession session) {
		CopyReportFromSurveyDef defInSession = (CopyReportFromSurveyDef) session.getAttribute(SESSION_ID_TO_PERSIST);
		// A stored definition for a different survey is discarded, so report IDs chosen for one
		// survey never carry over to another.
		if (defInSession == null || !defInSession.getSurveyID().equals(surveyID)) {
			// The new definition is not put in the session here; it is stored only when
			// updateInSession is called.
			defInSession = new CopyReportFromSurveyDef();
			defInSession.setSurveyID(surveyID);
		}
		return defInSession;
	}
	
	private Long surveyID;
	private List<Long> surveyReportIDs = new ArrayList<Long>();

	public Long getSurveyID() {
		return surveyID;
	}
	
	public List<Long> getSurveyReportIDs() {
		return surveyReportIDs;
	}
	
	public void setSurveyID(Long surveyID) {
		this.surveyID = surveyID;
		// Changing the survey always empties the report ID list in place, including a list passed
		// in through setSurveyReportIDs.
		surveyReportIDs.clear();
	}
	
	public void setSurveyReportIDs(List<Long> surveyReportIDs) {
		this.surveyReportIDs = surveyReportIDs;
	}

	public void updateInSession(IDIFSession session) {
		session.addAttribute(SESSION_ID_TO_PERSIST, this);
	}

}
