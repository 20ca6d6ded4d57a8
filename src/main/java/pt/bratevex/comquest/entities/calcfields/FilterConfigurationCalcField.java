/*
 * Builds an HTML description of a target filter's configured parameters for display in a grid
 * column. The static method binds the target's profile to its account, creates an instance of the
 * filter the target names, and parses the stored parameter list against that filter's parameter
 * definitions. It then joins each parameter's textual description in the given language. The calc
 * field keeps only a language and hands each record to that static method.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilterAccount;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class FilterConfigurationCalcField extends AbstractCalcField {
	
	/**
	 * Returns an empty string when the target filter's parameter list is blank; lookup and parse
	 * failures propagate as the declared checked exceptions.
	 */
	public static String getFilterConfigurationDescription(TargetFilter targetFilter, String language) throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		StringBuffer buffer = new StringBuffer();
		
		Long accountID = targetFilter.getTarget().getAccountProfile().getAccount().getId();
		String profileID = targetFilter.getTarget().getAccountProfile().getProfileClassId();
		
		// The profile definition is looked up by its class id and bound to the owning account, so
		// the filters come from that account's profile instance.
		IProfileAccount<? extends IBeanAttributes> profile = ComQuestAPI.getProfile(profileID).getAccountInstance(accountID);
		
		@SuppressWarnings("rawtypes")
		IProfileFilterAccount<? extends IBeanAttributes, ?, ? extends IBeanAttributes> filter = ((IProfileFilter) profile.getFilters().get(targetFilter.getFilterClassId())).getInstance(profile, new HashMap<String, String>());
		
		if (StringUtils.isNotBlank(targetFilter.getParameterList())) {
			Map<Integer, List<FilterParameter>> parameterMap = FilterParameter.parameterListToList(targetFilter.getParameterList(), filter.getParameters());
			
			boolean first = true;
			Integer previousGroup = null;
			List<Integer> sortedGroupNumbers = new ArrayList<>(parameterMap.keySet());
			// Sorting the group numbers ascending makes the output order independent of the map's
			// key order.
			Collections.sort(sortedGroupNumbers);
			
			for (Integer groupNumber : sortedGroupNumbers) {
				List<FilterParameter> parameterList = parameterMap.get(groupNumber);
				for (FilterParameter filterParameter : parameterList) {
					// Parameters of the same group are joined by a line break, different groups by an "or" separator
					if (first) {
						first = false;
					} else {
						// Each parameter's own group is compared with the previous parameter's.
						// Example: group 1 holding a and b and group 2 holding c gives a, a line
						// break, b, the "or" separator, then c. The first parameter gets no prefix
						// at all.
						if (previousGroup != null && previousGroup.equals(filterParameter.getGroup())) {
							buffer.append("<br/>");
						} else {
							buffer.append("<br/><div class=\"orSeparator\"><hr/><span>" + ComQuestUtils.getComQuestApplicationMessages(language).get("or") + "</span><hr/></div>");
						}
					}
					buffer.append(filterParameter.getTextualDescription(language));
					
					previousGroup = filterParameter.getGroup();
				}
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Language for both the parameter descriptions and the localized "or" label.
	 */
	private String language;
	
	public FilterConfigurationCalcField(String language) {
		this.language = language;
	}
	
	@Override
	public String getOrderByField() {
		// Null, so this column supplies no field to order by.
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		TargetFilter targetFilter = (TargetFilter) record;
		try {
			return getFilterConfigurationDescription(targetFilter, language);
		} catch (Exception e) {
			// Any failure is logged with the record attached, and the cell gets null instead of an
			// exception.
			new BusinessException("Error calculating the filter description", e).addToExceptionContext("TargetFilter", record).log(LogLevel.ERROR);
		}
		return null;
	}

}
