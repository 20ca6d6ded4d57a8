package pt.bratevex.comquest.business.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is kept at runtime so annotated filter types can be read by reflection. The id must be
 * unique among filters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface FilterDefinition
{
    /** A Unique string that is used to identify the filter. */
    String id();
    /** A String used to describe each filter. */
    String description();
    /** A String used to describe the profile which identifies the filter. */
    String profile();
}
