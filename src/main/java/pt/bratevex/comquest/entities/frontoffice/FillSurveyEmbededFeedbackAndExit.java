/*
 * Stage declared by annotations alone, reached by embedded survey filling both as its return stage
 * and on errors.
 */
package pt.bratevex.comquest.entities.frontoffice;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.stage.View;

@StageDefinition(name = "Fill Survey Embeded feedback page", service = "FillSurveyService")
@View(target = "comquest/fo/FillSurveyEmbededFeedback.jsp")
public class FillSurveyEmbededFeedbackAndExit {
	
	
}
