/* Stand-in for the DIF framework, written from the ComQuest callers: marks a rule that checks something. */
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RuleEvaluation {
	String name();

	String description();
}
