/*
 * Builds the actions for a target list grid row. A user who is not read-only gets one copy link,
 * which calls a JavaScript confirmation function with the list id. Read-only users get an empty
 * list.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.TargetList;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;

public class TargetListListActionCalcFieldActions extends AbstractActionCalcField
{
	private BackOfficeUserComQuest user;
	private Map<String, String> messages;

	public TargetListListActionCalcFieldActions(	Map<String, String> messages, BackOfficeUserComQuest user)
	{
		super();
		this.user = user;
		this.messages = messages;
		this.totalVisibleActions = 2;
	}

	@Override
	protected List<String> getActions(Object record) 
	{
		TargetList targetList = (TargetList) record;

		
		List<String> list = new ArrayList<String>();
		try
		{
			
			if (!user.isReadonlyUser())
			{
				// For example, a list with id 15 gives
				// "javascript:copyWithConfirm({targetlistid:15})", with a separate hint message.
				list.add(TagLibUtils.getLink("javascript:copyWithConfirm({targetlistid:" + targetList.getAttributeAsString("id") + "})", null, messages.get("copy"),
					messages.get("copyHint"), null, null));
			}

		}
		catch (Exception e)
		{
			// Any exception, including one from the user check, is printed. The list built so far
			// is still returned.
			e.printStackTrace();
		}
		return list;
	}

}
