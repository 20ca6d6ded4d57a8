/*
 * Builds HTML text for a grid column describing a target generator: the generator's name, its
 * configured parameters, or both. The static method binds the target's profile to its account and
 * creates an instance of the named generator. It then parses the stored parameter list against the
 * generator's parameter definitions and joins the descriptions by the same grouping rules used for
 * filters. The calc field's two flags choose which parts appear in each cell.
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
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class GeneratorConfigurationCalcField extends AbstractCalcField {
	
	/**
	 * Returns an empty string when the parameter list is blank; other failures propagate as the
	 * declared checked exceptions.
	 */
	public static String getGeneratorConfigurationDescription(TargetGenerator targetGenerator, String language) throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		StringBuffer buffer = new StringBuffer();
		
		Long accountID = targetGenerator.getTarget().getAccountProfile().getAccount().getId();
		String profileID = targetGenerator.getTarget().getAccountProfile().getProfileClassId();
		
		IProfileAccount<? extends IBeanAttributes> profile = ComQuestAPI.getProfile(profileID).getAccountInstance(accountID);
		
		@SuppressWarnings("rawtypes")
		IProfileGeneratorAccount<? extends IBeanAttributes, ?, ? extends IBeanAttributes> filter = ((IProfileGenerator) profile.getGenerators().get(targetGenerator.getGeneratorClassId())).getInstance(profile, new HashMap<String, String>(), null);
		
		if (StringUtils.isNotBlank(targetGenerator.getParameterList())) {
			Map<Integer, List<FilterParameter>> parameterMap = FilterParameter.parameterListToList(targetGenerator.getParameterList(), filter.getParameters());
			
			boolean first = true;
			Integer previousGroup = null;
			List<Integer> sortedGroupNumbers = new ArrayList<>(parameterMap.keySet());
			// Groups are emitted in ascending numeric order, whatever the map's key order.
			Collections.sort(sortedGroupNumbers);
			
			for (Integer groupNumber : sortedGroupNumbers) {
				List<FilterParameter> parameterList = parameterMap.get(groupNumber);
				for (FilterParameter filterParameter : parameterList) {
					// Parameters of the same group are joined by a line break, different groups by an "or" separator
					if (first) {
						first = false;
					} else {
						// Example: group 1 holding a and b and group 2 holding c gives a, a line
						// break, b, the "or" separator, then c. The separator is only written
						// between parameters, never before the first one.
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
	
	private String language;
	/**
	 * When true, the generator's own description is included.
	 */
	private boolean addGeneratorDescription;
	/**
	 * When true, the parameter description is included, and a shown generator description is set
	 * in bold above it.
	 */
	private boolean addGeneratorParameterDescription;
		
	public GeneratorConfigurationCalcField(String language, boolean addGeneratorDescription, boolean addGeneratorParameterDescription) {
		this.language 									= language;
		this.addGeneratorDescription 					= addGeneratorDescription;
		this.addGeneratorParameterDescription			= addGeneratorParameterDescription;
	}
	
	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		TargetGenerator targetGenerator = (TargetGenerator) record;
		StringBuffer buffer = new StringBuffer();
		try {
			// Flag outcomes: both true gives "<b>name</b><br/>" followed by the parameters.
			// Description alone gives the plain name. Parameters alone gives just the parameter
			// text. Both false gives an empty string.
			if (addGeneratorDescription) {
				if (addGeneratorParameterDescription)
					buffer.append("<b>");
				// The description comes from the profile definition's generator, without binding
				// to an account.
				buffer.append(((IProfileGenerator) ComQuestAPI.getProfile(targetGenerator.getTarget().getAccountProfile().getProfileClassId()).getGenerators().get(targetGenerator.getGeneratorClassId())).getDescription());
				if (addGeneratorParameterDescription)
					buffer.append("</b><br/>");
			}
			if (addGeneratorParameterDescription)
				buffer.append(getGeneratorConfigurationDescription(targetGenerator, language));
			return buffer.toString();
		} catch (Exception e) {
			// Any failure is logged with the record attached, and the cell gets null.
			new BusinessException("Error calculating the generator description", e).addToExceptionContext("TargetGenerator", record).log(LogLevel.ERROR);
		}
		return null;
	}
}
