/*
 * Custom form field definition that writes no markup of its own: both HTML hooks return null, so
 * only what the base classes and the form render appears. The form and survey ids come from
 * AbstractFormFieldDefinition.
 */
package pt.bratevex.comquest.business.presentation.taglibs.definition;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.IFormDefinition;

public class EmbededFormFieldDefinition extends AbstractFormFieldDefinition {

	public EmbededFormFieldDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public String generateSpecificHTMLAfterContent(
			IDIF2TagExecutionContext parentTag, IFormComponent form,
			boolean insideFormText) {
		
		// Null, not an empty string, is returned for both hooks; TargetEditorFieldDefinition
		// returns "" where it has nothing to add.
		return null;
		
	}

	@Override
	public String generateSpecificHTMLBeforeContent(
			IDIF2TagExecutionContext parentTag, IFormComponent form,
			boolean insideFormText) {
		return null;
	}

}
