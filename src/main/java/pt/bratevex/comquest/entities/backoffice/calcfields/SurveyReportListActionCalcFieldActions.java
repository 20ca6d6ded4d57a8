/*
 * Builds the action links for a survey report row in a grid, depending on the back-office user
 * given at construction. Read-only users get an empty list. Other users get one link, which calls
 * a JavaScript function with the report id. The link is "generate" while the report's generated
 * flag is not 'Y' and "regenerate" once it is.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.log.LogLevel;

/**
 * Define the actions available on Surevy Report list
 */
public class SurveyReportListActionCalcFieldActions extends
		AbstractActionCalcField {

	private BackOfficeUserComQuest user;
	private Map<String, String> messages;

	public SurveyReportListActionCalcFieldActions(
			Map<String, String> messages,
			BackOfficeUserComQuest user) {
		super();
		this.user = user;
		this.messages = messages;
	}

	@Override
	protected List<String> getActions(Object record) {

		SurveyReport surveyReport = (SurveyReport) record;
		
		List<String> list = new ArrayList<String>();
		try {
			
			// If the identity manager fails here, the exception is logged below. The list returned
			// then holds only what was added before the failure.
			if (!user.isReadonlyUser()) {
				// A null generated flag counts as not generated, so the generate link is offered.
				if (!new Character('Y').equals(surveyReport.getHasBeenGenerated())) {
					// The report id is concatenated straight into the JavaScript call, for example
					// "javascript:generateReport(42)". The same message is passed twice to the
					// link.
					list.add(TagLibUtils.getLink("javascript:generateReport(" + surveyReport.getAttributeAsString("id") + ")", null, messages.get("generate"), messages.get("generate"), null, null));
				} else {
					list.add(TagLibUtils.getLink("javascript:regenerateReport(" + surveyReport.getAttributeAsString("id") + ")", null, messages.get("regenerate"), messages.get("regenerate"), null, null));
				}
			}
			
		} catch (IdentityManagerException exception) {
			
			// The error is logged with both the user and the report in its context. The method
			// still returns the list rather than rethrowing.
			new BusinessException("Error getting user details from the identity manager when building the survey report actions list", exception)
				.addToExceptionContext("user", user)
				.addToExceptionContext("report", surveyReport)
				.log(LogLevel.ERROR);
			
		}
		return list;
	}

}
