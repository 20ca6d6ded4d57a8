/* Stand-in for the DIF framework, written from the ComQuest callers: rules manager, one instance per rule group, rules called by "group.rule" name. */
package pt.bratevex.dif.rules.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.RuleEvaluation;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;

public class RulesManagerImpl implements IRulesManager {

	/** Shared by every manager object, so each rule group has one instance. */
	private static final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	public Object getRuleGroupInstance(Class<?> ruleGroupClass) throws RuleGroupException {
		return getInstance(ruleGroupClass);
	}

	static synchronized Object getInstance(Class<?> ruleGroupClass) throws RuleGroupException {
		Object instance = instances.get(ruleGroupClass);
		if (instance == null) {
			if (!ruleGroupClass.isAnnotationPresent(RuleGroup.class))
				throw new RuleGroupException(ruleGroupClass.getName() + " is not a @RuleGroup");
			try {
				// Rules run as written; the subclass only makes the abstract class instantiable.
				instance = NamedCalls.newInstance(ruleGroupClass, method -> Modifier.isAbstract(method.getModifiers()), (self, method, proceed, args) -> {
					if (proceed == null)
						throw new AbstractMethodError(method.toString());
					return NamedCalls.call(self, proceed, args);
				});
			}
			catch (ReflectiveOperationException | RuntimeException e) {
				throw new RuleGroupException("Cannot instantiate rule group " + ruleGroupClass.getName(), e);
			}
			instances.put(ruleGroupClass, instance);
		}
		return instance;
	}

	/** The rule group class whose @RuleGroup name matches, ignoring case: registered through IRulesRegistrator or already in use. */
	static Class<?> findRuleGroup(String name) throws RuleGroupException {
		ClassesRegistry registry = new ClassesRegistry();
		for (IRulesRegistrator registrator : DIFIoCRegistry.getRegistry().getImplementations(IRulesRegistrator.class))
			registrator.registerRules(registry);
		synchronized (RulesManagerImpl.class) {
			registry.getClasses().addAll(instances.keySet());
		}
		for (Class<?> clazz : registry.getClasses()) {
			RuleGroup group = clazz.getAnnotation(RuleGroup.class);
			if (group != null && group.name().equalsIgnoreCase(name))
				return clazz;
		}
		throw new RuleGroupException("No rule group named " + name);
	}

	/** Calls rule "group.rule" with arguments matched by @Named value; among rules of that name, the one whose names match most. */
	public static Object callRule(String qualifiedName, Map<String, Object> arguments) throws Throwable {
		int dot = qualifiedName.lastIndexOf('.');
		if (dot < 0)
			throw new RuleGroupException("Rule name without group: " + qualifiedName);
		String ruleName = qualifiedName.substring(dot + 1);
		Class<?> groupClass = findRuleGroup(qualifiedName.substring(0, dot));
		Method best = null;
		for (Method method : groupClass.getMethods()) {
			RuleEvaluation evaluation = method.getAnnotation(RuleEvaluation.class);
			RuleExecution execution = method.getAnnotation(RuleExecution.class);
			String name = evaluation != null ? evaluation.name() : execution != null ? execution.name() : null;
			if (ruleName.equals(name) && (best == null || NamedCalls.matches(method, arguments) > NamedCalls.matches(best, arguments)))
				best = method;
		}
		if (best == null)
			throw new RuleGroupException("No rule " + ruleName + " in " + groupClass.getName());
		return NamedCalls.invoke(getInstance(groupClass), best, arguments);
	}

	/** A rule result read as a condition: Boolean true, or a successful RuleResult. */
	static boolean isTrue(Object result) {
		return Boolean.TRUE.equals(result) || result instanceof RuleResult && ((RuleResult<?>) result).isSuccess();
	}
}
