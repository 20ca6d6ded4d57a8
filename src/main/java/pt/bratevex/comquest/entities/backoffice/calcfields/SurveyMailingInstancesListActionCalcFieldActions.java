/*
 * Builds the action links for a grid row of mailing instances. A user who may create mailings gets
 * one resend link that calls resendConfirm with the instance id, and any other user gets an empty
 * list.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.SurveyMailingInstance;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;

public class SurveyMailingInstancesListActionCalcFieldActions extends AbstractActionCalcField {

	private BackOfficeUserComQuest user = null;
	private Map<String, String> messages = null;
	
	public SurveyMailingInstancesListActionCalcFieldActions(Map<String, String> messages, BackOfficeUserComQuest user) {
		this.user = user;
		this.messages = messages;
		
		// Inherited setting that limits the visible actions to two.
		this.totalVisibleActions = 2;
	}
	
	@Override
	protected List<String> getActions(Object record) {
		
		SurveyMailingInstance instance	= (SurveyMailingInstance) record;
		List<String> list               = new ArrayList<String>();
						
		try {
			
			if ( user.isCanCreateMailings() ) {

				// For an instance with id 40 the href is javascript:resendConfirm(40). The label
				// and hint come from "resend" and "resendHint".
				list.add(TagLibUtils.getLink("javascript:resendConfirm(" + instance.getAttributeAsString("id") + ")", null, messages.get("resend"), messages.get("resendHint"), null, null));
								
			}
			
		} catch (Exception e) {
			
			// A failure is printed and the empty list is returned.
			e.printStackTrace();
			
		}
		
		return list;
	} 

}
