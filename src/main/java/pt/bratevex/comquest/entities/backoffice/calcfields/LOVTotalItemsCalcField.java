/*
 * Shows how many items each list of values holds for one account. The totals for the whole account
 * are loaded by one rule call on the first getValue and reused for every later row, so a single
 * instance shows one snapshot for the whole grid.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Map;

import org.w3c.dom.events.EventException;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.data.Lov;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

public class LOVTotalItemsCalcField extends AbstractCalcField {
	
	/**
	 * Keyed by the LOV id as a string, and null until the first lookup.
	 */
	private Map<String, GenericBeanAttributes> totalsByLov = null;
	private Long accountID                                 = null;
	
	public LOVTotalItemsCalcField(Long accountID) throws DataSetException, EventException 
	{
		this.accountID = accountID;
	}
	
	@Override
	public String getOrderByField() {
		
		return null;
		
	}
	
	/**
	 * The rule runs only while the map is null, so a null result makes the next row query again.
	 */
	private Map<String, GenericBeanAttributes> getTotalByLOV() throws DataSetException, MissingContextException, RuleGroupException
	{
		if ( totalsByLov == null ) {
			totalsByLov = ComQuestRules.getInstance().getTotalItemsForLOVByAccount(accountID);
		}
		
		return totalsByLov;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		Lov lov          = (Lov) record;
		// "-" is shown when no total exists for the row or when the lookup fails.
		String result    = "-";
		
		try {
			
			// The key is the id's string form, for example Long 7 gives "7". A null id throws, the
			// exception is caught below, and the cell shows "-".
			GenericBeanAttributes total = getTotalByLOV().get(lov.getId().toString());
			
			if ( total != null ) {
				
				result = total.getAttributeAsString("total");
				
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		return result;
		
	}

}
