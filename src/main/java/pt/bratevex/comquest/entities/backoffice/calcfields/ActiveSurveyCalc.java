/*
 * Renders a grid cell that tells whether a survey is active. The survey is either the row record
 * itself or an attribute read from it by path. In plain-text mode the cell holds the localized yes
 * or no message. Otherwise an active survey gets one icon when today falls in its date interval
 * and another when it does not, and any other case gives an empty string.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Date;
import java.util.Map;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class ActiveSurveyCalc extends AbstractCalcField implements ICalcField {
	
	private Map<String, String> messages = null;
	private String surveyAttributePath = null;

	public ActiveSurveyCalc(String surveyAttributePath, Map<String, String> messages) {
		
		// The single-argument constructor runs first to store the messages, and only then is the
		// attribute path set.
		this(messages);
		
		this.surveyAttributePath = surveyAttributePath;
		
	}
	
	/**
	 * The path stays null here, so getValue treats each record itself as the Survey.
	 */
	public ActiveSurveyCalc(Map<String, String> messages) {
		this.messages = messages;
	}
	
	@Override
	public String getOrderByField() {
		return "isActive";
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		// A blank path means the record is cast straight to Survey. Otherwise the record must
		// implement IBeanAttributes and the attribute at the path must be a Survey, or the cast
		// throws.
		Survey survey = (Survey) (StringUtils.isBlank(surveyAttributePath) ? record : ((IBeanAttributes) record).getAttribute(surveyAttributePath));
				
		if ( survey != null ) {
			
			if ( isPlainTextMode() ) {
				
				// Only the character 'Y' counts as active, so a null or any other flag gives the
				// "no" message.
				return new Character('Y').equals(survey.getIsActive()) ? messages.get("yes") : messages.get("no");
				
			} else {
				
				if (new Character('Y').equals(survey.getIsActive())) {

					try {
						// The current date is checked against the survey's start and end dates,
						// with the time of day ignored.
						if ( ComQuestRules.getInstance().isDateInIntervalIgnoreTime(new Date(), survey.getStartDate(), survey.getEndDate()) ) {
							return "<img width=\"15\" alt=\"" + messages.get("activeSurvey") + "\" title=\"" + messages.get("activeSurvey") + "\" src=\"img/positive.png\">";
						} else {
							return "<img width=\"15px\" alt=\"" + messages.get("activeButOutsideIntervalSurvey") + "\" title=\"" + messages.get("activeButOutsideIntervalSurvey") + "\" src=\"img/icon_calendar_wating.png\">";
						}
					} catch (Exception e) {
						// The failure is only logged at WARN, so control falls through to the
						// empty-string return.
						new BusinessException("Error calculating active survey calc field info for a survey", e)
							.addToExceptionContext("Survey", survey).log(LogLevel.WARN);
					}

				}
				
			}
			
		}
				
		// Reached for a null survey, for an inactive survey in HTML mode, and after a failed
		// interval check.
		return "";
	}

}
