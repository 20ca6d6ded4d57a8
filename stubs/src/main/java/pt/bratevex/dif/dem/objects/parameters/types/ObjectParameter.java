/* Stand-in for the DIF framework, written from the ComQuest callers: parameter of any other type (values such as uploaded documents pass through as they are). */
package pt.bratevex.dif.dem.objects.parameters.types;

public class ObjectParameter extends AbstractParameter<Object> {

	@Override
	protected Object convert(String text) {
		return text;
	}
}
