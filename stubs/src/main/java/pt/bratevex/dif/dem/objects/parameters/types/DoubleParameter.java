/* Stand-in for the DIF framework, written from the ComQuest callers: decimal number parameter. */
package pt.bratevex.dif.dem.objects.parameters.types;

import pt.bratevex.dif.exception.objects.ParameterException;

public class DoubleParameter extends AbstractParameter<Double> {

	@Override
	protected Double convert(String text) throws ParameterException {
		try {
			return Double.valueOf(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new ParameterException("Not a number: " + text, e, this);
		}
	}
}
