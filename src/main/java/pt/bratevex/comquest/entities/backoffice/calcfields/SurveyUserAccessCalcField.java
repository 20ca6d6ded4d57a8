/*
 * Reports, as "true" or "false", whether the back-office user holds one permission on the row. The
 * permission is fixed by the ACCESS_TYPE given to the constructor. EDIT_MAILING reads the row as a
 * SurveyMailing, and every other type reads it as a Survey. If the permission check fails, it logs
 * a warning and returns null.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;

public class SurveyUserAccessCalcField extends AbstractCalcField {

	/**
	 * ENUM to list the possible calc type 
	 */
	public enum ACCESS_TYPE {
		EDIT_MAILING,
		VIEW_MAILINGS, 
		VIEW_REPONSES,
		VIEW_REPORTS
	}
	
	/**
	 * The user to calculate
	 */
	private BackOfficeUserComQuest user;
	
	/**
	 * The calc type
	 */
	private ACCESS_TYPE accessType;

	/**
	 * Constructor
	 * 
	 * @param user
	 * @param type
	 */
	public SurveyUserAccessCalcField(BackOfficeUserComQuest user, ACCESS_TYPE type) {
		super();
		this.user = user;
		this.accessType = type;
	}

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record,
			String calcFieldID) {

		// The casts below sit outside the try blocks. A row of the wrong type raises a
		// ClassCastException to the caller instead of being logged.
		if (accessType == ACCESS_TYPE.EDIT_MAILING) {
			SurveyMailing surveyMailing = (SurveyMailing) record;
			try {
				// Boolean.toString turns the permission into the strings "true" or "false".
				return Boolean.toString(user.isCanEditMailing(surveyMailing ));
			} catch (Exception e) {
				// Failures are logged at WARN with the mailing and user in the context. The cell
				// gets null, which is neither "true" nor "false".
				new BusinessException("Error determining if the user can edit mailings", e )
					.addToExceptionContext("SurveyMailing", surveyMailing)
					.addToExceptionContext("User", user)
					.log(LogLevel.WARN);
					return null;
			}
			
		} else {
			Survey survey = (Survey) record;
			try {

				// Each remaining type is tested in turn. The first match returns the result of its
				// own permission check.
				if (accessType == ACCESS_TYPE.VIEW_REPONSES)
					return Boolean.toString(user.isCanViewResponses(survey));
				if (accessType  == ACCESS_TYPE.VIEW_MAILINGS)
					return Boolean.toString(user.isCanViewMailings(survey));
				if (accessType  == ACCESS_TYPE.VIEW_REPORTS)
					return Boolean.toString(user.isCanViewReports(survey));

				
			} catch (Exception e) {
				// Logs the failure with the survey and user in the context, then returns null.
				new BusinessException("Error determining what the user is allowed to see", e )
					.addToExceptionContext("Survey", survey)
					.addToExceptionContext("User", user)
					.log(LogLevel.WARN);
					return null;
			}
			
		}
		
		// Reached only when accessType is null, because every constant returns from one of the
		// branches above.
		return null;
	}

	
	
	
}
