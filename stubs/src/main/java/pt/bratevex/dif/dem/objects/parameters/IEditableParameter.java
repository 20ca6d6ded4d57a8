/* Stand-in for the DIF framework, written from the ComQuest callers: a parameter whose definition can be changed. */
package pt.bratevex.dif.dem.objects.parameters;

public interface IEditableParameter<T> extends IParameter<T> {

	void setRequired(boolean required);
}
