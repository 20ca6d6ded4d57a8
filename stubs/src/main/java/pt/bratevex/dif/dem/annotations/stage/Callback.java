/* Stand-in for the DIF framework, written from the ComQuest callers: callback behaviour of a stage. */
package pt.bratevex.dif.dem.annotations.stage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Callback {
	pt.bratevex.dif.dem.CallbackType value();
}
