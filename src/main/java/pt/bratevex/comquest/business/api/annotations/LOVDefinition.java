package pt.bratevex.comquest.business.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.comquest.business.api.objects.LOVScope;

/**
 * Annotation meant to be used with an LOV Implementation.
 * An LOV should be identified as <i>@LOVDefinition(id = someID, description = someDesc,
 * scope = someScope)</i>.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LOVDefinition
{
    /** The ID of the LOV, to allow the association here and later on. */
    String id();
    /** A brief description of what the LOV is used for. */
    String description();

    /**
     *
     * The scope of the LOV registry (ComQuest, Integrator or Survey)
     */
    public LOVScope scope();

    /**
     * The ID of the integrator or survey entity (depending on the scope registered)
     * that holds this LOV.
     */
    public String scopeEntityId() default "none";
}
