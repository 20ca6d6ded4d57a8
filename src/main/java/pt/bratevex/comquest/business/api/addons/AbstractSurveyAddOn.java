/*
 * Template for survey-level add-ons: each final execute overload runs the subclass's
 * executeImplementation and then cleanUpForReuse, so state left by one run is reset before the
 * same object is used again. Since there is no finally, an exception from executeImplementation
 * skips the cleanup.
 */
package pt.bratevex.comquest.business.api.addons;

import java.util.Map;

import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;

public abstract class AbstractSurveyAddOn extends AbstractAddOn implements ISurveyAddOn {
	
	@Override
	public final boolean execute(Survey survey, SurveyStateChange surveyStateChange, Map<String, String> parameters) {
		// The result is captured first so cleanup can run before it is returned.
		boolean result = executeImplementation(survey, surveyStateChange, parameters);
		cleanUpForReuse();
		return result;
	}
	
	@Override
	public final boolean execute(SurveyInstance surveyInstance, SurveyStateChange surveyStateChange, Map<String, String> parameters) {
		boolean result = executeImplementation(surveyInstance, surveyStateChange, parameters);
		cleanUpForReuse();
		return result;
	}
	
	protected abstract boolean executeImplementation(Survey survey, SurveyStateChange surveyStateChange, Map<String, String> parameters);
	
	protected abstract boolean executeImplementation(SurveyInstance surveyInstance, SurveyStateChange surveyStateChange, Map<String, String> parameters);
}
