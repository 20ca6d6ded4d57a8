/*
 * Marks a survey instance row as a valid or invalid response, with an icon and a label translated
 * into the context's language. The column sorts on isValidResponse. A row whose instance has no
 * survey state is left empty. A pending instance is also left empty, unless it is in progress with
 * a valid response.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Map;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;

/**
 * Calculates the correct value for survey instances based on the corresponding
 * are valid responses. (valid / invalid)
 * 
 */
public class SurveyValidCalcField extends AbstractCalcField {

	
	protected IDIFContext content;

	public SurveyValidCalcField(IDIFContext context) {
		// The context is kept so that the language is read on each getValue call.
		content = context;
	}

	@Override
	public String getOrderByField() {
		// The rendered text is HTML, so sorting uses the stored flag instead.
		return "isValidResponse";
	}

	@Override
	public String getValue(Object record, String calcFieldID) {

		SurveyInstance surveyInstance = (SurveyInstance) (record);
		Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(content.getLanguage());
		
		// Without a state the pending checks cannot run, so the cell is left empty.
		if (surveyInstance.getSurveyState() == null) 
		{
			return "";
		} 

		// Because && binds tighter than ||, the test below reads as "not pending, or (in progress
		// and valid)". A pending in-progress row therefore only reaches the icons when it is
		// valid.
		StringBuffer sbf = new StringBuffer();
		// Pending instances are only shown when already in progress with a valid response
		if (!SurveyStates.isPending(surveyInstance) || surveyInstance.getSurveyState().getId().equals(SurveyStates.IN_PROGRESS.getId()) && new Character('Y').equals(surveyInstance.getIsValidResponse())) 
		{
			// Only 'Y' counts as valid. A null or any other flag shows the invalid icon.
			if (new Character('Y').equals(surveyInstance.getIsValidResponse())) 
			{
				sbf.append("<img alt=\"" + messages.get("valid") + "\"  title=\"" + messages.get("valid") + "\" src=\"img/icon_check_p.png\"/>&nbsp;" + messages.get("valid"));
			} 
			else 
			{
				sbf.append("<img alt=\"" + messages.get("invalid") + "\"  title=\"" + messages.get("invalid") + "\" src=\"img/icon_warn_p.png\"/>&nbsp;" + messages.get("invalid"));
			}
		}
		// The result is empty when the instance is skipped by the test above.
		return sbf.toString();
	}

}
