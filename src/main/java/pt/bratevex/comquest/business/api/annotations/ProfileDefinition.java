package pt.bratevex.comquest.business.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation meant to be used in Profile.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ProfileDefinition {

    /**
     * A String to uniquely identify the profile.
     */
    String id();

    /**
     * A description to allow the user to get some information
     * of the profile.
     */
    String description();

    /**
     * Flag that indicates if a given profile should be presented
     * publicly in the portal or not
     */
    boolean isPublic() default false;

    /**
     * The ID of the related integrator
     */
    String integratorId();
}
