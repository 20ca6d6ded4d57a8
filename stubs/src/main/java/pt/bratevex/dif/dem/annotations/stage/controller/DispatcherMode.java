/* Stand-in for the DIF framework, written from the ComQuest callers: whether the dispatcher checks login and access for a stage. */
package pt.bratevex.dif.dem.annotations.stage.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DispatcherMode {
	boolean authenticate() default true;
	boolean authorize() default true;
}
