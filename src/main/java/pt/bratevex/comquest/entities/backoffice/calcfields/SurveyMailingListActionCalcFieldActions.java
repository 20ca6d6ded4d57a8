/*
 * Builds the action links for a survey mailing grid row. A cancel link that calls cancelMailing is
 * offered only when the mailing is not already canceled and the user may create mailings.
 * totalVisibleActions is not set here, so the inherited value applies.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.utils.SurveyMailingState;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.log.LogLevel;

public class SurveyMailingListActionCalcFieldActions extends AbstractActionCalcField {

	private BackOfficeUserComQuest user = null;
	private Map<String, String> messages = null;
	
	public SurveyMailingListActionCalcFieldActions(Map<String, String> messages, BackOfficeUserComQuest user) {
		this.user = user;
		this.messages = messages;
	}
	
	@Override
	protected List<String> getActions(Object record) {
		
		SurveyMailing surveyMailing = (SurveyMailing) record;
		
		List<String> list           = new ArrayList<String>();
						
		try {
			
			// The state is checked first. A null state throws before the permission check, the
			// exception is logged below, and no link is shown.
			if ( !surveyMailing.getState().equals(SurveyMailingState.CANCELED.getId()) &&
					user.isCanCreateMailings()) {

				// The "cancel" message is both label and hint. For mailing id 9 the href is
				// javascript:cancelMailing(9).
				list.add(TagLibUtils.getLink("javascript:cancelMailing(" + surveyMailing.getAttributeAsString("id") + ")", null, messages.get("cancel"), messages.get("cancel"), null, null));
				
			}
			
		} catch (Exception e) {
			
			// Logged at ERROR with the user and the mailing as context. The empty list is still
			// returned.
			new BusinessException("Error builnd survey mailing list action links", e)
				.addToExceptionContext("user", user)
				.addToExceptionContext("mailing", surveyMailing)
			.log(LogLevel.ERROR);
			
		}
		
		return list;
		
	} 

}
