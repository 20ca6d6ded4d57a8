/* Stand-in for the DIF framework, written from the ComQuest callers: runs one request on a new instance of a stage's generated class. */
package pt.bratevex.dif.dem.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.parameter.CustomParameters;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.Captcha;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAXSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmitValidationLogic;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.DEMEntityImpl;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.dem.objects.parameters.rules.IParameterRule;
import pt.bratevex.dif.dem.objects.parameters.types.AbstractParameter;
import pt.bratevex.dif.dem.objects.parameters.types.BooleanParameter;
import pt.bratevex.dif.dem.objects.parameters.types.DoubleParameter;
import pt.bratevex.dif.dem.objects.parameters.types.LongParameter;
import pt.bratevex.dif.dem.objects.parameters.types.ObjectParameter;
import pt.bratevex.dif.dem.objects.parameters.types.StringParameter;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;

public class StageDispatcher {

	/** Request parameter asking for the validation of a form (answered with the parameter errors). */
	public static final String FORM_VALIDATION = "_formvalidation";
	/** Request parameter with the typed captcha code (and prefix of the session attribute keeping the code shown). */
	public static final String CAPTCHA = "_captcha";
	private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

	/** The outcome of a request: a view to render, or the value of an AJAX handler. */
	public static class Result {
		public IStageInstance stage;
		public ViewObject view;
		public Object ajaxValue;
		public boolean ajax;
	}

	/** Builds the stage instance (injection, parameters, generated init code, @Init) and runs the request's handler. */
	public static Result run(DEMEntityImpl stage, IDIFContext ctx, String ajaxEvent) throws Exception {
		Result result = new Result();
		IStageInstance instance = create(stage, ctx);
		result.stage = instance;
		Object submitted = ctx.getRequest().getParameter(AbstractParameter.FORM_SUBMIT_NAME);
		String form = submitted == null ? null : submitted.toString();
		// a validation request (the form's client object posts _formvalidation=<form>) is answered with the errors only
		Object validation = ctx.getRequest().getParameter(FORM_VALIDATION);
		boolean validate = FORM_VALIDATION.equalsIgnoreCase(ajaxEvent) || (validation != null && !validation.toString().isEmpty());
		if (form != null)
			validateForm(instance, form, ajaxEvent == null && !validate);
		invokeAll(instance, Init.class);

		if (ajaxEvent != null || validate) {
			result.ajax = true;
			if (validate) {
				invokeFor(instance, OnSubmitValidationLogic.class, form);
				result.ajaxValue = errorsAsMap(instance);
			} else if (find(instance, OnAJAX.class, ajaxEvent) != null)
				result.ajaxValue = getAJAXResponse(instance, ajaxEvent);
			else if (form != null && find(instance, OnAJAXSubmit.class, form) != null) {
				// as a page submit, the handler runs with the errors at hand (a plain save keeps a partial answer)
				invokeFor(instance, OnSubmitValidationLogic.class, form);
				result.ajaxValue = invokeFor(instance, OnAJAXSubmit.class, form);
			} else
				throw new IllegalArgumentException("No AJAX handler " + ajaxEvent + " in stage " + stage.getID());
			return result;
		}
		Object view = null;
		if (form != null && find(instance, OnSubmit.class, form) != null) {
			// the handler runs with the errors at hand (AbstractFillSurvey shows the form again itself)
			invokeFor(instance, OnSubmitValidationLogic.class, form);
			view = invokeFor(instance, OnSubmit.class, form);
		} else
			view = invokeAll(instance, Execute.class);
		View defaultView = stage.getEntityClass().getAnnotation(View.class);
		result.view = view instanceof ViewObject ? (ViewObject) view : defaultView == null ? null : new ViewObject(defaultView.target());
		if (view instanceof IDocumentResponse)
			result.ajaxValue = view;
		return result;
	}

	/** Runs the @OnAJAX handler of that event on an existing instance and returns its result. */
	public static Object getAJAXResponse(IStageInstance instance, String eventID) throws Exception {
		Method m = find(instance, OnAJAX.class, eventID);
		if (m == null)
			throw new IllegalArgumentException("No @OnAJAX(\"" + eventID + "\") in " + instance.getClass().getSuperclass().getName());
		return invoke(instance, m);
	}

	private static IStageInstance create(DEMEntityImpl stage, IDIFContext ctx) throws Exception {
		Class<?> cls = StageClassGenerator.getStageClass(stage.getEntityClass());
		IStageInstance instance = (IStageInstance) cls.getDeclaredConstructor().newInstance();
		StageRuntime runtime = new StageRuntime(ctx, instance, stage.getMessagesForLanguage(ctx.getLanguage()));
		cls.getField("__dif").set(instance, runtime);
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		List<Field> parameterFields = new ArrayList<Field>();
		for (Class<?> c = stage.getEntityClass(); c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				if (f.isAnnotationPresent(Context.class))
					f.set(instance, ctx);
				else if (f.isAnnotationPresent(Inject.class))
					f.set(instance, registry.getImplementation(f.getType()));
				else if (f.isAnnotationPresent(InjectMessages.class))
					f.set(instance, runtime.getMessages());
				else if (f.isAnnotationPresent(InjectParameterErrors.class))
					f.set(instance, runtime.getParameterErrors());
				else if (f.isAnnotationPresent(View.class))
					f.set(instance, new ViewObject(f.getAnnotation(View.class).target()));
				else if (f.isAnnotationPresent(Parameter.class))
					parameterFields.add(f);
			}
		for (Field f : parameterFields) {
			Parameter p = f.getAnnotation(Parameter.class);
			Class<?> type = f.getType();
			AbstractParameter<?> parameter = (AbstractParameter<?>) runtime.getParameters().addStageParameter(type == String.class ? StringParameter.class
					: type == Long.class ? LongParameter.class : type == Boolean.class ? BooleanParameter.class
							: type == Double.class ? DoubleParameter.class : ObjectParameter.class,
					p.id().isEmpty() ? f.getName() : p.id(), ParameterScope.REQUEST, p.defaultValue(), p.constraints());
			if (!p.linkToForm().isEmpty())
				parameter.setFormLinked(p.linkToForm());
			Object value = parameter.getValue();
			if (value != null && type.isInstance(value))
				f.set(instance, value);
		}
		for (Method m : methods(instance, CustomParameters.class))
			invoke(instance, m, runtime.getParameters());
		instance.getClass().getMethod(StageClassGenerator.INIT_METHOD).invoke(instance);
		return instance;
	}

	/** Whether the stage's @Captcha method for that form asks for a captcha. */
	public static boolean hasCaptcha(IStageInstance instance, String form) throws Exception {
		for (Method m : methods(instance, Captcha.class))
			if (m.getAnnotation(Captcha.class).formName().equalsIgnoreCase(form))
				return Boolean.TRUE.equals(invoke(instance, m));
		return false;
	}

	/** A new code for the captcha of that form, kept in the session; the submit must repeat it in CAPTCHA. */
	public static String newCaptcha(IStageInstance instance, String form) {
		String code = String.valueOf(10000 + RANDOM.nextInt(90000));
		instance.getContext().getSession().addAttribute(CAPTCHA + form.toLowerCase(), code);
		return code;
	}

	/** Validates the parameters linked to the submitted form and, on a page submit, its captcha; then applies their rules. */
	private static void validateForm(IStageInstance instance, String form, boolean captcha) throws Exception {
		if (captcha && hasCaptcha(instance, form)) {
			Object code = instance.getContext().getSession().getAttribute(CAPTCHA + form.toLowerCase());
			Object given = instance.getContext().getRequest().getParameter(CAPTCHA);
			instance.getContext().getSession().addAttribute(CAPTCHA + form.toLowerCase(), null);
			if (code == null || given == null || !code.equals(given.toString().trim()))
				instance.getParameterErrors().addParameterError(CAPTCHA, new ParameterError("The code does not match.", ParameterErrorType.OTHER));
		}
		List<AbstractParameter<?>> linked = new ArrayList<AbstractParameter<?>>();
		for (AbstractParameter<?> p : instance.getParameters().getStageParameters().getAll())
			if (form.equalsIgnoreCase(p.getFormLinked()))
				linked.add(p);
		for (AbstractParameter<?> p : linked) {
			instance.getParameterErrors().discardErrors(p.getId());
			for (ParameterError e : p.validate())
				instance.getParameterErrors().addParameterError(p.getId(), e);
		}
		for (AbstractParameter<?> p : linked)
			for (IParameterRule rule : p.getRules())
				rule.validate(instance);
	}

	private static Map<String, Object> errorsAsMap(IStageInstance instance) {
		Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
		for (Map.Entry<String, List<ParameterError>> e : instance.getParameterErrors().getErrors().entrySet()) {
			List<String> texts = new ArrayList<String>();
			for (ParameterError error : e.getValue())
				texts.add(error.getMessage());
			map.put(e.getKey(), texts);
		}
		return map;
	}

	private static List<Method> methods(Object instance, Class<? extends Annotation> annotation) {
		List<Method> result = new ArrayList<Method>();
		List<String> seen = new ArrayList<String>();
		for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.isAnnotationPresent(annotation) && !seen.contains(m.getName())) {
					seen.add(m.getName());
					result.add(0, m);
				}
		return result;
	}

	/** The method with that annotation whose value (event or form name) matches, case-insensitively. */
	private static Method find(Object instance, Class<? extends Annotation> annotation, String value) throws Exception {
		if (value == null)
			return null;
		for (Method m : methods(instance, annotation)) {
			Annotation a = m.getAnnotation(annotation);
			if (value.equalsIgnoreCase((String) annotation.getMethod("value").invoke(a)))
				return m;
		}
		return null;
	}

	private static Object invokeFor(Object instance, Class<? extends Annotation> annotation, String value) throws Exception {
		Method m = find(instance, annotation, value);
		return m == null ? null : invoke(instance, m);
	}

	/** Runs every method with the annotation (super classes first); returns the last result. */
	private static Object invokeAll(Object instance, Class<? extends Annotation> annotation) throws Exception {
		Object result = null;
		for (Method m : methods(instance, annotation))
			result = invoke(instance, m);
		return result;
	}

	private static Object invoke(Object instance, Method m, Object... args) throws Exception {
		m.setAccessible(true);
		try {
			return m.invoke(instance, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
