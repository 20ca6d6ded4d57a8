package pt.bratevex.comquest.business.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to inform the main characteristics of an Attribute.
 * Mostly used to inform the user what the field is used for and
 * help him on the process of filling it.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface AttributeDefinition
{
    /** Description to help the user understand what the field is for. */
    String description();
}
