/* Stand-in for the DIF framework, written from the ComQuest callers: a stage parameter with its value, constraints and rules. */
package pt.bratevex.dif.dem.objects.parameters.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IEditableParameter;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.constraints.IParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.constraints.ParameterConstraint;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.dem.objects.parameters.rules.IParameterRule;
import pt.bratevex.dif.exception.objects.ParameterException;

public abstract class AbstractParameter<T> implements IEditableParameter<T> {

	/** Request parameter naming the submitted form. */
	public static final String FORM_SUBMIT_NAME = "_formsubmitname";

	private String id;
	private ParameterScope scope = ParameterScope.REQUEST;
	private String defaultValue;
	private String formLinked;
	private boolean required;
	private final Map<String, IParameterConstraint> constraints = new LinkedHashMap<String, IParameterConstraint>();
	private final List<IParameterRule> rules = new ArrayList<IParameterRule>();
	private T value;
	private String conversionError;

	/** Sets the definition; constraints is a comma list such as "required,email,min=1,maxsize=20". */
	public void initialize(String id, ParameterScope scope, String defaultValue, String constraintList) {
		this.id = id;
		if (scope != null)
			this.scope = scope;
		this.defaultValue = defaultValue == null || defaultValue.isEmpty() ? null : defaultValue;
		if (constraintList != null)
			for (String c : constraintList.split(",")) {
				String name = c.split("=", 2)[0].trim().toLowerCase();
				if (name.isEmpty())
					continue;
				if ("required".equals(name))
					required = true;
				else {
					ParameterConstraint constraint = new ParameterConstraint(name);
					constraint.configureConstraint(c.contains("=") ? c.split("=", 2)[1].trim() : null);
					constraint.setParameter(this);
					constraints.put(name, constraint);
				}
			}
	}

	/** The value of a request text; throws when it cannot be converted. */
	protected abstract T convert(String text) throws ParameterException;

	/** Reads the value from the request (the session for SESSION scope), else the default value. */
	@SuppressWarnings("unchecked")
	public void refresh(IDIFContext context) {
		Object raw = context == null ? null : context.getRequest().getParameter(id);
		if (raw == null && context != null && scope == ParameterScope.SESSION)
			raw = context.getSession().getAttribute("parameter:" + id);
		conversionError = null;
		try {
			if (raw == null || "".equals(raw))
				value = defaultValue == null ? null : convert(defaultValue);
			else
				value = raw instanceof String ? convert((String) raw) : (T) raw;
		} catch (ParameterException | RuntimeException e) {
			value = null;
			conversionError = "Invalid value: " + raw;
		}
		if (context != null && scope == ParameterScope.SESSION)
			context.getSession().addAttribute("parameter:" + id, value);
	}

	public T getValue() {
		return value;
	}

	/** Missing value of a required parameter, a value that did not convert, failed constraints. */
	public List<ParameterError> validate() {
		List<ParameterError> errors = new ArrayList<ParameterError>();
		if (conversionError != null)
			errors.add(new ParameterError(conversionError, ParameterErrorType.OTHER));
		else if (value == null || value.toString().trim().isEmpty() || Boolean.FALSE.equals(value)) {
			if (required)
				errors.add(new ParameterError("Required", ParameterErrorType.MISSING));
		} else
			for (IParameterConstraint c : constraints.values())
				if (c instanceof ParameterConstraint) {
					String error = ((ParameterConstraint) c).validate(value.toString());
					if (error != null)
						errors.add(new ParameterError(error, ParameterErrorType.OTHER));
				}
		return errors;
	}

	public List<IParameterRule> getRules() {
		return rules;
	}

	public void addRule(IParameterRule rule) {
		rules.add(rule);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getFormLinked() {
		return formLinked;
	}

	@Override
	public void setFormLinked(String formName) {
		this.formLinked = formName;
	}

	@Override
	public String getValueAsString(IDIFContext context) {
		return value == null ? null : value.toString();
	}

	@Override
	public boolean getValueAsBoolean(IDIFContext context) {
		return value instanceof Boolean ? (Boolean) value : value != null && BooleanParameter.isTrue(value.toString());
	}

	@Override
	public boolean isFromForm(IDIFContext context) {
		Object submitted = context.getRequest().getParameter(FORM_SUBMIT_NAME);
		return formLinked != null && submitted != null && formLinked.equalsIgnoreCase(submitted.toString());
	}

	@Override
	public void setValueFromString(String text, IStageInstance stage) throws ParameterException {
		value = text == null ? null : convert(text);
		conversionError = null;
	}

	@Override
	public void setValue(T value, IStageInstance stage) {
		this.value = value;
		conversionError = null;
	}

	@Override
	public Map<String, IParameterConstraint> getConstraints() {
		return constraints;
	}

	/** The stand-in checks every parameter alike: the mark is not kept. */
	@Override
	public void setReferencedInARuleFromAnotherParameter(boolean referenced) {
	}

	@Override
	public void setRequired(boolean required) {
		this.required = required;
	}
}
