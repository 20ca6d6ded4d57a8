/*
 * Describes when a survey mailing is sent, as translated labels joined by " | ", with the messages
 * looked up on each call for the stored language. Exactly one timing label is shown: the scheduled
 * date, the event the mailing is bound to, or "immediate". A "dynamic" label is appended when the
 * mailing's dynamic flag is 'Y'.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;

public class SurveyMailingListTypeCalcField extends AbstractCalcField {
		
	private String language;
	
	public SurveyMailingListTypeCalcField(String language) {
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

		SurveyMailing surveyMailing = (SurveyMailing) record;
		
		List<String> props = new ArrayList<String>();
		Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(language);
		// A scheduled date takes precedence over a bound event. The immediate label is used only
		// when neither is set.
		if (surveyMailing.getScheduledDate() != null) {
			props.add(messages.get("scheduledTo") + ": " + DateUtils.simpleDateToString(surveyMailing.getScheduledDate()));
		} else if (surveyMailing.getBindToEvent() != null) {
			props.add(messages.get("bindedTo") + ": " + ComQuestUtils.getTermTranslation("stateChange", surveyMailing.getBindToEvent(), language));
		} else {
			props.add(messages.get("immediate"));
		}
		// Calling equals on the constant treats a null flag as not dynamic. For example, a
		// scheduled, dynamic mailing gives "<scheduledTo>: <date> | <dynamic>".
		if (new Character('Y').equals(surveyMailing.getIsDynamic())) {
			props.add(messages.get("dynamic"));
		}
		return CollectionUtils.listToSeparatedString(props, " | ");
	}

}
