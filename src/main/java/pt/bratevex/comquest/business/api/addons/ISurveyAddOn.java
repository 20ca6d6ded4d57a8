/*
 * Add-on run against a whole survey or a survey instance at a given state change, returning the
 * implementation's boolean result; AbstractSurveyAddOn calls cleanUpForReuse after each execute.
 */
package pt.bratevex.comquest.business.api.addons;

import java.util.Map;

import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;

public interface ISurveyAddOn extends IAddOn {
	public void cleanUpForReuse();
	
	public boolean execute(Survey survey, SurveyStateChange surveyStateChange,
			Map<String, String> parameters);
	
	public boolean execute(SurveyInstance surveyInstance,
			SurveyStateChange surveyStateChange, Map<String, String> parameters);
}
