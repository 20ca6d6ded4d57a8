/* Stand-in for the DIF framework, written from the ComQuest callers: a form that fields are drawn in. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.IFormDefinition;

public interface IFormComponent extends IFormDefinition {

	/** Opaque layout of the form's fields (handed on to field definitions). */
	String getLayout();
}
