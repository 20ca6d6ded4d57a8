/* Stand-in for the DIF framework, written from the ComQuest callers: marks a flow action and its condition rule. */
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FlowAction {
	String name();

	String description();

	/** "group.rule" that must allow the action; empty for none. */
	String conditionRule() default "";
}
