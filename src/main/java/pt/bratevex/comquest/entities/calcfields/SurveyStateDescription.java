/*
 * Turns a numeric survey state attribute into a translated description. The value at
 * surveyStateField is parsed to a Long and mapped through SurveyStates to a keyword. All spaces
 * are removed from the keyword, which is then translated for the configured language. Any
 * exception prints its stack trace and the cell gets an empty string.
 */
package pt.bratevex.comquest.entities.calcfields;

import org.apache.commons.lang.StringUtils;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Calculates the description of the survey's state
 */
public class SurveyStateDescription extends AbstractCalcField {

	private String language;
	/**
	 * Attribute path on the record holding the numeric state.
	 */
	private String surveyStateField;

	public SurveyStateDescription(String language, String surveyStateField) {

		this.language = language;
		this.surveyStateField = surveyStateField;
	}

	@Override
	public String getOrderByField() {

		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {

		IBeanAttributes bean = (IBeanAttributes) record;

		try {
			// A null or non-numeric attribute makes parseLong throw, which the catch below turns
			// into "".
			Long surveyState = Long.parseLong(bean.getAttributeAsString(this.surveyStateField));
			String surveyStateDesc = SurveyStates.getSurveyState(surveyState).getKeyword();

			return ComQuestUtils
					.getSurveyStateTranslation(StringUtils.remove(surveyStateDesc, ' '), this.language);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

}
