/* Stand-in for the DIF framework, written from the ComQuest callers: adds generated code for an annotated field of an entity class. */
package pt.bratevex.dif.dem;

import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public abstract class DEMAnnotationLogic {

	/** The annotation's class name, its simple name and whether it is the primary logic: the stand-in does not use them. */
	public DEMAnnotationLogic(String annotationFQName, String annotationName, boolean isPrimary) {
	}

	public abstract void addSourceCodeForAnnotation(IClassEnhancer classEnhancer, ClassEnhancementContext classEnhancementContext,
			AnnotationHolder annotation, AttributeHolder attribute) throws ResourceNotFoundException, DIFCodeGenerationException;
}
