/* Stand-in for the DIF framework, written from the ComQuest callers: text parameter. */
package pt.bratevex.dif.dem.objects.parameters.types;

public class StringParameter extends AbstractParameter<String> {

	@Override
	protected String convert(String text) {
		return text;
	}
}
