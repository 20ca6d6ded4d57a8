/* Stand-in for the DIF framework, written from the ComQuest callers: flow manager, one instance per flow, each action's condition rule checked before it runs. */
package pt.bratevex.dif.rules.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.annotations.Flow;
import pt.bratevex.dif.rules.annotations.FlowAction;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;

public class FlowManagerImpl implements IFlowManager {

	/** Shared by every manager object, so each flow has one instance. */
	private static final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	public Object getFlowInstance(Class<?> flowClass) throws FlowException {
		synchronized (instances) {
			Object instance = instances.get(flowClass);
			if (instance == null) {
				if (!flowClass.isAnnotationPresent(Flow.class))
					throw new FlowException(flowClass.getName() + " is not a @Flow");
				try {
					// Actions with a condition rule are overridden (abstract methods too, to make the class
					// concrete); the flow's calls to itself reach the override, so they are checked as well.
					instance = NamedCalls.newInstance(flowClass, method -> Modifier.isAbstract(method.getModifiers()) || method.isAnnotationPresent(FlowAction.class)
							&& !method.getAnnotation(FlowAction.class).conditionRule().isEmpty(), (self, method, proceed, args) -> {
						if (proceed == null)
							throw new AbstractMethodError(method.toString());
						FlowAction action = method.getAnnotation(FlowAction.class);
						FlowException refusal = action == null ? null : refusal(action, method, args);
						if (refusal != null) {
							if (!method.getReturnType().isAssignableFrom(FlowActionResult.class))
								throw refusal;
							return new FlowActionResult<Object>(FlowActionResults.FAILED, null, refusal);
						}
						return NamedCalls.call(self, proceed, args);
					});
				}
				catch (ReflectiveOperationException | RuntimeException e) {
					throw new FlowException("Cannot instantiate flow " + flowClass.getName(), e);
				}
				instances.put(flowClass, instance);
			}
			return instance;
		}
	}

	/** Null when the action's condition rule allows it, else why not; a rule that fails refuses the action too. */
	private static FlowException refusal(FlowAction action, Method method, Object[] args) {
		try {
			if (RulesManagerImpl.isTrue(RulesManagerImpl.callRule(action.conditionRule(), NamedCalls.namedArguments(method, args))))
				return null;
			return new FlowException("Flow action " + action.name() + " refused by " + action.conditionRule());
		}
		catch (Throwable e) {
			return new FlowException("Flow action " + action.name() + ": condition " + action.conditionRule() + " failed", e);
		}
	}
}
