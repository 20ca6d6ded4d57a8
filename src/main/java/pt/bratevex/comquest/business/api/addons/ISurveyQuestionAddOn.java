/*
 * Add-on tied to one question: it runs for a survey definition, or for a survey instance together
 * with the question's answer, at a state change, and supplies report content for that question.
 * Unlike ISurveyAddOn it declares no cleanUpForReuse.
 */
package pt.bratevex.comquest.business.api.addons;

import java.util.Map;

import pt.bratevex.comquest.business.api.reports.IReportContentElement;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;

public interface ISurveyQuestionAddOn extends IAddOn {
	
	public boolean execute(Survey survey, SurveyStateChange surveyStateChange, Question question,
			Map<String, String> parameters);
	
	boolean execute(SurveyInstance surveyInstance, SurveyStateChange surveyStateChange, Question question,
			Answer answer, Map<String, String> parameters);
	
	public IReportContentElement getReportContent(Survey survey, Question question, Map<String, String> parameters);
	
}
