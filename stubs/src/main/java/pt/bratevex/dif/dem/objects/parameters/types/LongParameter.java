/* Stand-in for the DIF framework, written from the ComQuest callers: whole number parameter. */
package pt.bratevex.dif.dem.objects.parameters.types;

import pt.bratevex.dif.exception.objects.ParameterException;

public class LongParameter extends AbstractParameter<Long> {

	@Override
	protected Long convert(String text) throws ParameterException {
		try {
			return Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			throw new ParameterException("Not a whole number: " + text, e, this);
		}
	}
}
