package pt.bratevex.comquest.business.api.exceptions;

import java.lang.annotation.Annotation;

/**
 * An integrator, profile, filter, generator or LOV class lacks its definition annotation.
 */
public class DefinitionClassNotAnnotated extends ComQuestException {

	private static final long serialVersionUID = -2861720479460734193L;

	/**
	 * @param annotationType the annotation the class must carry
	 * @param offendingClass the class without it
	 */
	public DefinitionClassNotAnnotated(Class<? extends Annotation> annotationType, Class<?> offendingClass) {
		// Same text AbstractComQuestModule logs for this case.
		super("The class " + offendingClass.getName() + " must be annotated with " + annotationType.getSimpleName());
	}
}
