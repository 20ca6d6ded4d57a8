/* Stand-in for the DIF framework, written from the ComQuest callers: a user the application creates (attributes "k=v,k=v"). */
package pt.bratevex.dif.dem.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface User {
	String userName();
	String fullName();
	String password();
	String profile();
	String groups() default "";
	String attributes() default "";
}
