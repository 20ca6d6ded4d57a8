/* Stand-in for the DIF framework, written from the ComQuest callers: a wizard: its steps, navigation buttons and step change callback. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.report.WizardStepDefinition;

public class WizardStepsDefinition {

	private final String id;
	private final List<WizardStepDefinition> steps = new ArrayList<WizardStepDefinition>();
	private boolean showNavigationButtons = true;
	private String onStepChangeJSFunction;

	public WizardStepsDefinition(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public List<WizardStepDefinition> getSteps() {
		return steps;
	}

	public boolean isShowNavigationButtons() {
		return showNavigationButtons;
	}

	public void setShowNavigationButtons(boolean showNavigationButtons) {
		this.showNavigationButtons = showNavigationButtons;
	}

	public String getOnStepChangeJSFunction() {
		return onStepChangeJSFunction;
	}

	/** Name of a function(step, oldStep, direction, form) called when the step changes. */
	public void setOnStepChangeJSFunction(String onStepChangeJSFunction) {
		this.onStepChangeJSFunction = onStepChangeJSFunction;
	}
}
