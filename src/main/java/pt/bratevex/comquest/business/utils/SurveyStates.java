/*
 * Loads survey states from the database and exposes those with ids 1 to 7 as static fields.
 * getAllSurveyStates fills a map keyed by id on its first call and never refreshes it. The static
 * block, the id and keyword lookups and the translations all read that map. The pending ids are
 * also kept as a comma-joined string and as a list, and isPending checks against the list.
 */
package pt.bratevex.comquest.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyState;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.StringUtils;

public class SurveyStates {

	public static SurveyState CANCELED;
	public static SurveyState CLOSED;
	public static SurveyState FILLED;
	public static SurveyState IN_PROGRESS;
	public static SurveyState INVALIDATED;
	public static SurveyState PENDING;
	public static SurveyState REOPENED;
	public static String PENDING_STATES;
	public static List<String> pendingStatesList;
	
	/**
	 * Declared before the static block so that its null initializer runs first; moved after the
	 * block, it would wipe the map the block has just filled.
	 */
	private static Map<Long, SurveyState> surveyStateMap = null;

	/**
	 * First use of the class queries the database. A DataSetException fails class initialisation.
	 * A missing id leaves its field null, and the PENDING_STATES line then throws, failing class
	 * initialisation too.
	 */
	static 
	{	
		try {
			PENDING = SurveyStates.getSurveyState(Long.valueOf(1L));
			CANCELED = SurveyStates.getSurveyState(Long.valueOf(2L));
			IN_PROGRESS = SurveyStates.getSurveyState(Long.valueOf(3L));
			FILLED = SurveyStates.getSurveyState(Long.valueOf(4L));
			CLOSED = SurveyStates.getSurveyState(Long.valueOf(5L));
			INVALIDATED = SurveyStates.getSurveyState(Long.valueOf(6L));	
			REOPENED = SurveyStates.getSurveyState(Long.valueOf(7L));
			// With the ids loaded above this gives "1,3,7", and the loop below fills the list with
			// "1", "3" and "7".
			PENDING_STATES = PENDING.getId() + "," + IN_PROGRESS.getId() + "," + REOPENED.getId();
			pendingStatesList = new ArrayList<String>();
			
			for(String state: PENDING_STATES.split(","))
			{
				if(StringUtils.isNotBlank(state))
				{
					pendingStatesList.add(state);
				}
			}
			
		} catch (DataSetException e) {
			
			throw new ExceptionInInitializerError(e);
		}	
	}
	
	public static boolean equals(SurveyState surveyState, SurveyInstance surveyInstance)
	{
		// Compares by id, so a state object from another query still matches; a null instance
		// gives false.
		return (surveyInstance == null ? false : surveyInstance.getSurveyState().getId().equals(surveyState.getId()));
	}
	
	public static Map<Long, SurveyState> getAllSurveyStates() throws DataSetException {
		
		// Filled on the first call only, so later database changes are not seen.
		if (surveyStateMap == null) {
		
			surveyStateMap = new HashMap<Long, SurveyState>();
			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			for (SurveyState surveyState : comQuestDB.getSurveyStateDataSet().query().asList()) {
				surveyStateMap.put(surveyState.getId(), surveyState);
			}
		}
		
		return surveyStateMap;
	}
	
	public static Map<String, String> getStateTranslations(String language) throws DataSetException {
		
		Map<String, String> translations = new HashMap<String, String>();
		for (SurveyState surveyState : getAllSurveyStates().values()) {
			// Keys are the id as text. Whitespace is removed from the keyword before lookup, so a
			// keyword "In Progress" would be looked up as "InProgress".
			translations.put(surveyState.getId().toString(), ComQuestUtils.getSurveyStateTranslation(surveyState.getKeyword().replaceAll("\\s", ""), language));
		}
		
		return translations;
	}
	
	public static SurveyState getSurveyState(Long surveyStateID) throws DataSetException {
		
		return getAllSurveyStates().get(surveyStateID);
	}
	
	public static SurveyState getSurveyState(String keyword) throws DataSetException {
		
		SurveyState surveyState = null;
		
		for (SurveyState aSurveyState : getAllSurveyStates().values()) {
			
			// The match ignores case and the first hit wins. Map value order is unspecified, so
			// with duplicate keywords either may be returned; with no match the result is null.
			if (aSurveyState.getKeyword().equalsIgnoreCase(keyword)) {
				surveyState = aSurveyState;
				break;
			}
		}
		
		return surveyState;
	}
	
	public static String getStateImageForInstance(SurveyInstance surveyInstanceVar)
	{
		// A null instance fails every check and falls through to the start icon.
		if(equals(CANCELED, surveyInstanceVar) || equals(INVALIDATED, surveyInstanceVar))
		{
			return "img/negative.png";
		}
		else if(equals(CLOSED, surveyInstanceVar) || equals(FILLED, surveyInstanceVar))
		{
			return "img/positive.png";
		}
		else if(equals(IN_PROGRESS, surveyInstanceVar) || equals(REOPENED, surveyInstanceVar))
		{
			return "img/icon_start.png";
		}
		else
		{
			return "img/icon_start.png";
		}
	}
	
	public static boolean isPending(SurveyInstance surveyInstance) {
		
		// An instance with no state counts as pending; otherwise its id, as text, is looked up in
		// the pending list.
		if (surveyInstance.getSurveyState() == null) {
			return true;
		} else {
			return pendingStatesList.contains(surveyInstance.getSurveyState().getId().toString());
		}
	}
	
}
