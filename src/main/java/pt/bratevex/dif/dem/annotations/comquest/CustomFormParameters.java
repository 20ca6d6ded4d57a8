/*
 * Marks a stage field to be initialised as a custom form instance. ComQuestAPIAnnotationLogic uses
 * linkedToForm as the form name and treats the formConfigurationID default as "no form ID".
 */
package pt.bratevex.dif.dem.annotations.comquest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;
import pt.bratevex.dif.dem.annotations.metaannotations.Primary;

@Target (ElementType.FIELD)
@Retention (RetentionPolicy.RUNTIME)
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.comquest.ComQuestAPIAnnotationLogic")
@Primary()
public @interface CustomFormParameters {

	public String formConfigurationID() default "CGID:Parameter ommited";
	
	public String linkedToForm();
}
