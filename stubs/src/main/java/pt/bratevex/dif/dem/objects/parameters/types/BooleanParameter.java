/* Stand-in for the DIF framework, written from the ComQuest callers: yes/no parameter (a check box sends "ON"). */
package pt.bratevex.dif.dem.objects.parameters.types;

public class BooleanParameter extends AbstractParameter<Boolean> {

	static boolean isTrue(String text) {
		String t = text.trim().toLowerCase();
		return t.equals("on") || t.equals("true") || t.equals("y") || t.equals("yes") || t.equals("1");
	}

	@Override
	protected Boolean convert(String text) {
		return isTrue(text);
	}
}
