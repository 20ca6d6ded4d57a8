package pt.bratevex.comquest.business.utils;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;

/**
 * Define the existing states of a Mailing.
 *
 */
public enum SurveyMailingState {
	
	/**
	 * Represents the Active state
	 */
	ACTIVE,
	
	/**
	 * Represents the Canceled state
	 */
	CANCELED,
	
	/**
	 * Represents the Construction state
	 */
	CONSTRUCTION,
	
	/**
	 * Represents the Failed state
	 */
	FAILED,
	
	/**
	 * Represents the Pending state
	 */
	PENDING,
	
	/**
	 * Represents the Sent state
	 */
	SENT;
	
	/**
	 * Gets a Map with the translation of the existing states 
	 * 	using the specified language
	 * 
	 * @param language The language to use
	 * @return A Map with the translations
	 * @throws DataSetException If an error related to the dataset occurs
	 */
	public static Map<String, String> getStateTranslations(String language) throws DataSetException {
		
		// Keys are the text form of getId, e.g. CONSTRUCTION is "0" and ACTIVE is "5", although
		// ACTIVE is declared first.
		Map<String, String> translations = new HashMap<String, String>();
		translations.put("0", ComQuestUtils.getTermTranslation("SurveyMailingState", "CONSTRUCTION", language));
		translations.put("1", ComQuestUtils.getTermTranslation("SurveyMailingState", "PENDING", language));
		translations.put("2", ComQuestUtils.getTermTranslation("SurveyMailingState", "SENT", language));
		translations.put("3", ComQuestUtils.getTermTranslation("SurveyMailingState", "FAILED", language));
		translations.put("4", ComQuestUtils.getTermTranslation("SurveyMailingState", "CANCELED", language));
		translations.put("5", ComQuestUtils.getTermTranslation("SurveyMailingState", "ACTIVE", language));
		
		return translations;
	}
	
	/**
	 * Gets the ID used to save it in the database
	 * 
	 * @return The Database value
	 */
	public Long getId()
	{
		// These numbers are the stored values and are independent of declaration order. They must
		// match the translation keys above.
		if(this == CONSTRUCTION)
			return 0L;
		else if(this == PENDING)
			return 1L;
		else if(this == SENT)
			return 2L;
		else if(this == FAILED)
			return 3L;
		else if(this == CANCELED)
			return 4L;
		else if(this == ACTIVE)
			return 5L;
		else
			return null;
	}
}
