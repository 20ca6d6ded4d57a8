package pt.bratevex.comquest.business.utils;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.comquest.model.data.SurveyRevisorInstance;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;

/**
 * Define the existing states of a Survey Revision.
 *
 */
public enum SurveyRevisionState {

	/**
	 * Represents the Pending state.
	 */
	PENDING,

	/**
	 * Represents the Reviewed state.
	 */
	REVIEWED,

	/**
	 * Represents the Reopened state.
	 */
	REOPENED,

	/**
	 * Represents the Validated state.
	 */
	VALIDATED;

	/**
	 * Gets a Map with the translation of the existing states using the specified language.
	 * 
	 * @param language The language to use
	 * @param withIcon indicates if the icon must be added
	 * @return The Map with the corresponding translations
	 */
	public static Map<String, String> getStateTranslations(String language, boolean withIcon) {

		// Codes can be two letters: "RV" is reviewed and "RA" is reopened. Pending and reopened
		// share the same icon.
		Map<String, String> translations = new HashMap<String, String>();
		translations.put("P", (withIcon ? TagLibUtils.getIconImage("img/popup_question.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyRevisionState", "PENDING", language));
		translations.put("RV", (withIcon ? TagLibUtils.getIconImage("img/popup_info.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyRevisionState", "REVIEWED", language));
		translations.put("RA", (withIcon ? TagLibUtils.getIconImage("img/popup_question.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyRevisionState", "REOPENED", language));
		translations.put("V", (withIcon ? TagLibUtils.getIconImage("img/positive.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyRevisionState", "VALIDATED", language));
		return translations;
	}

	/**
	 * Get the ID that corresponds to this state.
	 * 
	 * @return The corresponding ID/Database value
	 */
	public String getId() {

		// Codes are Strings because some have two letters. They must match the translation keys.
		if (this == PENDING) {
			return "P";
		} else if (this == REOPENED) {
			return "RA";
		} else if (this == REVIEWED) {
			return "RV";
		} else if (this == VALIDATED) {
			return "V";
		} else {
			return null;
		}
	}

	/**
	 * Verifies if a revisor has this state.
	 * 
	 * @param surveyRevisorInstance The SurveyRevisorInstance to verify if has this state
	 * @return True if has the state, else False
	 */
	public boolean is(SurveyRevisorInstance surveyRevisorInstance) {

		// Comparison ignores case. A revisor with a null state throws NullPointerException.
		return this.getId().equalsIgnoreCase(surveyRevisorInstance.getState().toString());
	}
}
