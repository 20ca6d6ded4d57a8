/*
 * Defines a dependency-type question add-on that is bound to the instance-creation-on-each state
 * change. Both execute variants return false, the report-content call yields null after
 * reportBadUsage, and the add-on reports itself inactive.
 */
package pt.bratevex.comquest.business.api.addons.question;

import java.util.Map;

import pt.bratevex.comquest.business.api.addons.AbstractAddOn;
import pt.bratevex.comquest.business.api.addons.AddOnType;
import pt.bratevex.comquest.business.api.addons.ISurveyQuestionAddOn;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.api.reports.IReportContentElement;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;

public class SurveyQuestionAddOnDependency extends AbstractAddOn implements ISurveyQuestionAddOn {

	public boolean execute(Survey survey, SurveyStateChange occurredState,
			Question question, Map<String, String> parameters) {
		return false;
	}

	public boolean execute(SurveyInstance instance,
			SurveyStateChange occurredState, Question question,
			Answer answer, Map<String, String> parameters) {
		return false;
	}

	public IReportContentElement getReportContent(Survey survey,
			Question question, Map<String, String> parameters) {
		// Calls reportBadUsage before returning null, so callers never receive a report element
		// from this add-on.
		reportBadUsage();
		return null;
	}

	/**
	 * No parameters are defined, and neither execute method reads its parameters map.
	 */
	@Override
	protected void initializeParameterDefinition() { }

	@Override
	protected void initializeTypeAndActionBinds() {
		// The type and the action binding are set together in this one initializer.
		defineType(AddOnType.DEPENDENCY);
		bindToAction(SurveyStateChange.INSTANCE_CREATION_ON_EACH);
	}

	public boolean isActive() {
		return false;
	}

}
