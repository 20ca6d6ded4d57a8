/* Stand-in for the DIF framework, written from the ComQuest callers: configuration id of a configuration bean (first level of its settings file path). */
package pt.bratevex.utils.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigID {
	String value();
}
