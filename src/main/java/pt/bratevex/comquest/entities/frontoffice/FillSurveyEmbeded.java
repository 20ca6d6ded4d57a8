package pt.bratevex.comquest.entities.frontoffice;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.stage.View;

/**
 * Embedded variant of survey filling. It runs under the same service and view as the regular
 * stage.
 */
@StageDefinition(name="Fill Survey Embeded", service="FillSurveyService")
@View(target="comquest/fo/FillSurvey.jsp")
public class FillSurveyEmbeded extends AbstractFillSurvey {		
	
	/**
	 * In embedded mode every error, ending and return path goes to the same feedback stage,
	 * addressed by its class's simple name.
	 */
	protected void commonHandler() {
		context.redirectTo(FillSurveyEmbededFeedbackAndExit.class.getSimpleName());
	}

	@Override
	public boolean getIsEmbeded() {
		return true;
	}

	@Override
	protected void handleGenericError() {
		commonHandler();
	}

	@Override
	protected void handleNotMySurvey() {
		commonHandler();
	}

	@Override
	protected void handleNotMySurveyAndIsBackOfficeUser() {
		commonHandler();
	}

	@Override
	protected void handleSurveyEnded() {
		commonHandler();
	}

	@Override
	protected void handleUnauthenticatedUserWithNoDirectAccess() {
		commonHandler();
	}

	@Override
	protected void handleUnexistentSurveyInstance() {
		commonHandler();
	}

	/**
	 * Called from init on the owner's normal path: the return path is the feedback stage, given as
	 * a result like a section's return (a redirect here would refuse every owner).
	 */
	@Override
	protected void setReturnDestination() {
		context.addStageResult("returnStage", FillSurveyEmbededFeedbackAndExit.class.getSimpleName());
	}
		
}
