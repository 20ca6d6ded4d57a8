/*
 * Builds the action links for a list-of-values grid row. A user who is not read-only gets one copy
 * link that calls copyWithConfirm with the row's id, and a read-only user gets an empty list.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.Lov;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;

public class LOVActionCalcFieldActions extends AbstractActionCalcField {

	private BackOfficeUserComQuest user = null;
	private Map<String, String> messages = null;
	
	public LOVActionCalcFieldActions(Map<String, String> messages, BackOfficeUserComQuest user) {
		this.user = user;
		this.messages = messages;
		
		// Inherited setting that limits the visible actions to two.
		this.totalVisibleActions = 2;
	}
	
	@Override
	protected List<String> getActions(Object record) {
		
		Lov lov                 = (Lov) record;
		List<String> list       = new ArrayList<String>();
						
		try {
			
			if ( !user.isReadonlyUser() ) {
				
				// For a row with id 12 the href is javascript:copyWithConfirm({lovid:12}). The
				// label and hint come from the "copy" and "copyHint" messages.
				list.add(TagLibUtils.getLink("javascript:copyWithConfirm({lovid:" + lov.getAttributeAsString("id") + "})", null, messages.get("copy"), messages.get("copyHint"), null, null));
				
			}
						
		} catch (Exception e) {
			
			// On failure the list built so far is returned, which here is empty.
			e.printStackTrace();
			
		}
		
		return list;
		
	} 

}
