/* Stand-in for the DIF framework, written from the ComQuest callers: the form a field definition belongs to. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

public interface IFormDefinition {

	String getName();

	boolean isReadonly();
}
