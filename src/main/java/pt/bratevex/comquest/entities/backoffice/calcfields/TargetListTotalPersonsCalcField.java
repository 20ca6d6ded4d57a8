/*
 * Shows the total persons of each target list row. Totals for every list of the account are
 * fetched on first use and cached in totalsByList for the life of the instance, keyed by target
 * list id. A list missing from the totals, or any failure, shows "-".
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Map;

import org.w3c.dom.events.EventException;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.data.TargetList;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

public class TargetListTotalPersonsCalcField extends AbstractCalcField 
{

	private Long accountID;
	/**
	 * Stays null until getTotalsByEvent first loads it.
	 */
	private Map<String, GenericBeanAttributes> totalsByList = null;

	public TargetListTotalPersonsCalcField(Long accountID) throws DataSetException, EventException 
	{
		super();
		this.accountID = accountID;
		
	}

	@Override
	public String getOrderByField() 
	{
		return null;
	}

	
	private Map<String, GenericBeanAttributes> getTotalsByEvent() throws DataSetException, MissingContextException,
			RuleGroupException {
		// Loads only while the cache is null, so later rows reuse a single query for the account.
		if (totalsByList == null)
			totalsByList = ComQuestRules.getInstance().getTotalPersonsForTargetListsByAccount(accountID);
		return totalsByList;
	}
	

	@Override
	public String getValue(Object record, String calcFieldID) 
	{
		TargetList targetList = (TargetList) record;

		String result = "-";
		try
		{
			// Totals are keyed by the list id as a string, so the id is converted before the
			// lookup.
			GenericBeanAttributes totals = getTotalsByEvent().get(targetList.getId().toString());
			if(totals != null)
				result = totals.getAttributeAsString("total");

		}
		catch (Exception e)
		{
			// Any exception is printed, and the cell keeps "-".
			e.printStackTrace();
		}
		return result;
	}

}
