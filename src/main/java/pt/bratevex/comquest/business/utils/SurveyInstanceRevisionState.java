package pt.bratevex.comquest.business.utils;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.comquest.model.data.SurveyInstanceRevisor;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;

/**
 * Define the existing states of an Instance Revision.
 *
 */
public enum SurveyInstanceRevisionState {

	/**
	 * Represents the accepted state
	 */
	ACCEPTED,

	/**
	 * Represents the excluded state
	 */
	EXCLUDED,

	/**
	 * Represents the pending state
	 */
	PENDING,

	/**
	 * Represents the reevaluate state
	 */
	REEVALUATE;

	/**
	 * Gets a Map with the translation of the existing states 
	 * 	using the specified language
	 * 
	 * @param language The language to use
	 * @param withIcon indicates if the icon must be added to the state label
	 * @return The map with the state translations
	 */
	public static Map<String, String> getStateTranslations(String language, boolean withIcon) {

		// Keys are the single-character database codes returned by getId.
		Map<String, String> translations = new HashMap<String, String>();
		translations.put("A", (withIcon ? TagLibUtils.getIconImage("img/positive.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyInstanceRevisionState", "ACCEPTED", language));
		translations.put("E", (withIcon ? TagLibUtils.getIconImage("img/negative.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyInstanceRevisionState", "EXCLUDED", language));
		translations.put("P", (withIcon ? TagLibUtils.getIconImage("img/popup_question.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyInstanceRevisionState", "PENDING", language));
		translations.put("R", (withIcon ? TagLibUtils.getIconImage("img/popup_info.png", 15, true) : "") + ComQuestUtils.getTermTranslation("SurveyInstanceRevisionState", "REEVALUATE", language));
		return translations;
	}
	
	/**
	 * Gets the enum based on the Database stored value (Character)
	 * 
	 * @param id The Database value
	 * @return The correspondent enumerator value
	 */
	public static SurveyInstanceRevisionState fromId(Character id) {
		
		// Switching on a Character unboxes it, so a null id throws NullPointerException. An
		// unknown code returns null.
		switch (id) {
		case 'A' :
			return ACCEPTED;
		case 'E' :
			return EXCLUDED;
		case 'P' :
			return PENDING;
		case 'R' :
			return REEVALUATE;
		default :
			return null;
		}
	}
	
	/**
	 * Gets the ID used to save it in the database
	 * @return The Database value
	 */
	public Character getId()
	{
		// These codes must match fromId and the keys in getStateTranslations.
		if(this == ACCEPTED)
		{
			return 'A';
		}
		else if(this == EXCLUDED)
		{
			return 'E';
		}
		else if(this == PENDING)
		{
			return 'P';
		}
		else if(this == REEVALUATE)
		{
			return 'R';
		}
		else
		{
			return null;
		}
	}

	/**
	 * Verifies if a instance revision has this state
	 * 
	 * @param surveyInstanceRevisor
	 * @return True if has the state, else False
	 */
	public boolean is(SurveyInstanceRevisor surveyInstanceRevisor) {
		
		// Compares with the stored Character code. A null state gives false.
		return this.getId().equals(surveyInstanceRevisor.getState());
	}
}
