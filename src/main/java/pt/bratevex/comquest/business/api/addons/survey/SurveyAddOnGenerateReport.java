package pt.bratevex.comquest.business.api.addons.survey;

import java.util.Map;

import pt.bratevex.comquest.business.api.addons.AbstractAddOn;
import pt.bratevex.comquest.business.api.addons.AddOnType;
import pt.bratevex.comquest.business.api.addons.ISurveyAddOn;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;

/**
 * Survey report generation add-on, bound to the survey close action
 * 
 */
public class SurveyAddOnGenerateReport extends AbstractAddOn implements ISurveyAddOn {

	public boolean execute(Survey survey, SurveyStateChange actionType, Map<String, String> parameters) {
		
		return false;
	}
	
	/**
	 * The instance-level run always returns true without touching the instance or the parameters.
	 */
	public boolean execute(SurveyInstance surveyInstance, SurveyStateChange actionType, Map<String, String> parameters) {

		return true;
	}
	
	/**
	 * Always reports bad usage and returns false, whatever survey or parameters are given.
	 */
	public boolean getReportContent(Survey survey, Map<String, String> parameters) {
		
		reportBadUsage();
		return false;
	}

	/* (non-Javadoc)
	 * @see pt.bratevex.comquest.business.api.addons.AbstractAddOn#initializeParameterDefinition()
	 */
	@Override
	protected void initializeParameterDefinition() {
		
	}

	/* (non-Javadoc)
	 * @see pt.bratevex.comquest.business.api.addons.AbstractAddOn#initializeTypeAndActionBinds()
	 */
	@Override
	protected void initializeTypeAndActionBinds() {
		
		// Binds this add-on to the survey close state change only, as a CUSTOM type.
		defineType(AddOnType.CUSTOM);
		bindToAction(SurveyStateChange.CLOSE);
	}

	/** No report is generated yet, so, like its siblings, it is not callable. */
	public boolean isActive() {
		return false;
	}

	/** Keeps no state between runs. */
	public void cleanUpForReuse() {
	}

}
