/* Stand-in for the DIF framework, written from the ComQuest callers: declares a provider (ID, name). */
package pt.bratevex.dif.dem.annotations.entities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderDefinition {
	String id();
	String name();
}
