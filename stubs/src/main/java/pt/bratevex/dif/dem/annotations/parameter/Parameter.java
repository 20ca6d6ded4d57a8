/* Stand-in for the DIF framework, written from the ComQuest callers: a stage parameter field. */
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {
	String id() default "";
	String linkToForm() default "";
	String constraints() default "";
	String defaultValue() default "";
}
