package pt.bratevex.comquest.business.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation meant to be used in Integrators.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IntegratorDefinition
{
    /**
     * A String to uniquely identify the integrator.
     */
    String id();

    /**
     * A description to allow the user to get some information
     * of the integrator.
     */
    String description();
}
