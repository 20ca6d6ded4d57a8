package pt.bratevex.comquest.business.utils;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;

/**
 * Define the existing states of an Mailing Instance.
 *
 */
public enum SurveyMailingInstanceState {
	
	/**
	 * Represents the Canceled state
	 */
	CANCELED,
	
	/**
	 * Represents the Failed state
	 */
	FAILED,
	
	/**
	 * Represents the In Progress state
	 */
	IN_PROGRESS,
	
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
	 * @return The Map with the translated states
	 * @throws DataSetException If an error related to the dataset occurs
	 */
	public static Map<String, String> getStateTranslations(String language) throws DataSetException {
		
		// Keys are the text form of getId, e.g. SENT is "1". Codes do not follow declaration
		// order: PENDING is declared fourth but has code 0.
		Map<String, String> translations = new HashMap<String, String>();
		translations.put("0", ComQuestUtils.getTermTranslation("SurveyMailingInstanceState", "PENDING", language));
		translations.put("1", ComQuestUtils.getTermTranslation("SurveyMailingInstanceState", "SENT", language));
		translations.put("2", ComQuestUtils.getTermTranslation("SurveyMailingInstanceState", "FAILED", language));
		translations.put("3", ComQuestUtils.getTermTranslation("SurveyMailingInstanceState", "CANCELED", language));
		translations.put("4", ComQuestUtils.getTermTranslation("SurveyMailingInstanceState", "IN_PROGRESS", language));
		
		return translations;
	}
	
	/**
	 * Gets the ID used to save it in the database
	 * @return The Database value
	 */
	public Long getId()
	{
		// These numbers are the stored values. Reordering the constants changes nothing here, but
		// changing a number breaks existing rows.
		if(this == PENDING)
			return 0L;
		else if(this == SENT)
			return 1L;
		else if(this == FAILED)
			return 2L;
		else if(this == CANCELED)
			return 3L;
		else if(this == IN_PROGRESS)
			return 4L;
		else
			return null;
	}
}
