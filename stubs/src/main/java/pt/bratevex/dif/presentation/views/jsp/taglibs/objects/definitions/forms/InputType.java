/* Stand-in for the DIF framework, written from the ComQuest callers: the kind of input a field definition draws. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

public enum InputType {
	TEXT, MEMO, HTMLEDITOR, DATE, CHECK, CHECKLIST, COMBO, RADIO, RADIOGROUP, FIELDGROUP, CUSTOM
}
