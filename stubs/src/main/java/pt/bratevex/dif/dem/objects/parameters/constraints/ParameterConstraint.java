/* Stand-in for the DIF framework, written from the ComQuest callers: constraints email, min, max, minsize, maxsize and regex. */
package pt.bratevex.dif.dem.objects.parameters.constraints;

import java.util.regex.Pattern;

import pt.bratevex.dif.dem.objects.parameters.IParameter;

public class ParameterConstraint implements IParameterConstraint {

	/** The "regex" constraint, bound in the IoC registry. */
	public static class Regex extends ParameterConstraint {
		public Regex() {
			super("regex");
		}
	}

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

	private final String type;
	private String configuration;
	private IParameter<?> parameter;

	public ParameterConstraint(String type) {
		this.type = type;
	}

	@Override
	public void configureConstraint(String configuration) {
		this.configuration = configuration;
	}

	@Override
	public void setParameter(IParameter<?> parameter) {
		this.parameter = parameter;
	}

	/** Null when the (non-blank) value passes, else the error text. */
	public String validate(String value) {
		try {
			switch (type) {
			case "email":
				return EMAIL.matcher(value.trim()).matches() ? null : "Invalid e-mail address";
			case "regex":
				return configuration == null || Pattern.compile(configuration).matcher(value).matches() ? null : "Invalid format";
			case "min":
				return Double.parseDouble(value.trim().replace(',', '.')) >= Double.parseDouble(configuration) ? null : "Must be at least " + configuration;
			case "max":
				return Double.parseDouble(value.trim().replace(',', '.')) <= Double.parseDouble(configuration) ? null : "Must be at most " + configuration;
			case "minsize":
				return value.length() >= Integer.parseInt(configuration) ? null : "Must have at least " + configuration + " characters";
			case "maxsize":
				return value.length() <= Integer.parseInt(configuration) ? null : "Must have at most " + configuration + " characters";
			default:
				return null;
			}
		} catch (NumberFormatException e) {
			return "Not a number" + (parameter == null ? "" : " (" + parameter.getId() + ")");
		}
	}
}
