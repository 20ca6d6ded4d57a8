package pt.bratevex.comquest.business.utils;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;

/**
 * Define the existing states of a Report Instance.
 *
 */
public enum SurveyReportInstanceState {
	
	/**
	 * Represents the Canceled state
	 */
	CANCELED,
	
	/**
	 * Represents the Failed state
	 */
	FAILED,
	
	/**
	 * Represents the Generated state
	 */
	GENERATED,
	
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
	 * 
	 * @throws DataSetException If an error related to the dataset occurs
	 */
	public static Map<String, String> getStateTranslations(String language) throws DataSetException {
		
		// Keys are the text form of getId, e.g. GENERATED is "0" although it is declared third.
		Map<String, String> translations = new HashMap<String, String>();
		translations.put("0", ComQuestUtils.getTermTranslation("SurveyReportInstanceState", "GENERATED", language));
		translations.put("1", ComQuestUtils.getTermTranslation("SurveyReportInstanceState", "PENDING", language));
		translations.put("2", ComQuestUtils.getTermTranslation("SurveyReportInstanceState", "SENT", language));
		translations.put("3", ComQuestUtils.getTermTranslation("SurveyReportInstanceState", "FAILED", language));
		translations.put("4", ComQuestUtils.getTermTranslation("SurveyReportInstanceState", "CANCELED", language));
		
		return translations;
	}
	
	/**
	 * Gets the ID used to save it in the database
	 * 
	 * @return The Database value
	 */
	public Long getId()
	{
		// These numbers are the stored values and must match the translation keys above.
		// Declaration order does not matter.
		if(this == GENERATED)
			return 0L;
		else if(this == PENDING)
			return 1L;
		else if(this == SENT)
			return 2L;
		else if(this == FAILED)
			return 3L;
		else if(this == CANCELED)
			return 4L;
		else
			return null;
	}
}
