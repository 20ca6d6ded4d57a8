package pt.bratevex.dif.dem.annotations.comquest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;
import pt.bratevex.dif.dem.annotations.metaannotations.Primary;

/**
 * Annotation to declare fields that should be injected with the user instance
 */
@Target (ElementType.FIELD)
@Retention (RetentionPolicy.RUNTIME)
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.comquest.ComQuestAnnotationLogic")
@Primary()
public @interface InjectUser {

}
