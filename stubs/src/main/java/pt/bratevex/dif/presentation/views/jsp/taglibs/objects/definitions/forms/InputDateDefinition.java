/* Stand-in for the DIF framework, written from the ComQuest callers: a date input (dd-mm-yyyy text). */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

public class InputDateDefinition extends InputTextDefinition {

	public InputDateDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
		setPlaceHolder("dd-mm-yyyy");
		setCssClass("date");
	}

	@Override
	public InputType getInputType() {
		return InputType.DATE;
	}
}
