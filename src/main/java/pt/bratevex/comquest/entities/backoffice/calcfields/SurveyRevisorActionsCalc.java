/*
 * Gives a survey revisor row a single action link. The link associates a validator when the
 * revisor has none and unassociates it otherwise, calling a JavaScript function with the revisor
 * id and using a label from the messages map.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.SurveyRevisor;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Define the actions to associate or unassociate a validator with a survey revisor
 */
public class SurveyRevisorActionsCalc extends AbstractActionCalcField 
{
	private final Map<String, String> messages;

	/**
	 * Construct
	 * @param messages
	 */
	public SurveyRevisorActionsCalc(Map<String, String> messages) {
		super();
		this.messages = messages;
	}


	@Override
	protected List<String> getActions(Object record) 
			throws ConfigurationException {
		
		SurveyRevisor revisor = (SurveyRevisor) record;
		
		List<String> actions = new ArrayList<String>();
		
		
		// A blank validator user id is taken to mean that no validator is associated yet.
		if (StringUtils.isBlank(revisor.getValidatorUserId())) {
			// The revisor id is inserted unquoted into the JavaScript call, for example
			// "javascript:associateValidator(7);".
			actions.add("<a href=\"javascript:associateValidator(" + revisor.getId() +");\">" + 
					messages.get("associateValidator") + "</a>");
		} else {
			actions.add("<a href=\"javascript:unAssociateValidator(" + revisor.getId() +");\">" + 
					messages.get("unAssociateValidator") + "</a>");
		}

		return actions;
	}

}
