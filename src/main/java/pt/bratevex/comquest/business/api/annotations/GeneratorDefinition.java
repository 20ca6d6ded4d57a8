package pt.bratevex.comquest.business.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation meant to be used in <b>IOutputGeneratorAddOn</b> implementers.
 * This class should have the description for each generator.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface GeneratorDefinition
{
    /** A string to identify the generator. */
    String id();

    /** A description to akknowledge the user on the report generator use. */
    String description();

    /** A profile to allow (or not) the user to control the access to the generator. */
    String profile();
}
