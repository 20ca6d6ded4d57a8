/*
 * Describes when a survey report is generated, as translated text for the stored language. A 'D'
 * mode with a scheduled date shows that date. A 'C' mode shows it as bound to the survey CLOSE
 * state change. Anything else shows "manual".
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;

public class SurveyReportTypeCalcField extends AbstractCalcField {
		
	private String language;
	
	public SurveyReportTypeCalcField(String language) {
		super();
		this.language = language;
	}

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record,
			String calcFieldID) {

		SurveyReport surveyReport = (SurveyReport) record;
		
		List<String> props = new ArrayList<String>();
		Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(language);
		// 'D' needs a non-null scheduled date. A 'D' report without a date falls through to the
		// manual label.
		if (new Character('D').equals(surveyReport.getWhenToGenerate()) && surveyReport.getScheduledDate() != null) {
			props.add(messages.get("scheduledTo") + ": " + DateUtils.simpleDateToString(surveyReport.getScheduledDate()));
		} else if (new Character('C').equals(surveyReport.getWhenToGenerate())) {
			// 'C' always shows the translation of the CLOSE state change, whatever the report's
			// other fields hold.
			props.add(messages.get("bindedTo") + ": " + ComQuestUtils.getTermTranslation("stateChange", SurveyStateChange.CLOSE.name(), language));
		} else {
			// Reached for a null mode, for any other code, and for 'D' without a date.
			props.add(messages.get("manual"));
		}
		return CollectionUtils.listToSeparatedString(props, " | ");
	}

}
