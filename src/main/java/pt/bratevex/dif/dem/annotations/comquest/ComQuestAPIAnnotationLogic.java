/*
 * Generates initialisation source for fields marked @CustomFormParameters while a class is being
 * enhanced. For such a field on a Stage entity, it builds a Java snippet that creates or reuses a
 * CustomFormInstance, binds it to the form name and the stage, optionally sets a numeric form ID,
 * and registers it with the context. The snippet is added to the stage's injected-attributes init
 * method. Any other annotation passes through with no code added. Failures other than
 * ResourceNotFoundException come out as a DIFCodeGenerationException that carries the annotation
 * and attribute names.
 */
package pt.bratevex.dif.dem.annotations.comquest;

import java.util.Map;

import pt.bratevex.comquest.business.presentation.taglibs.objects.CustomFormInstance;
import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.EntityUtils;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.dem.DEMAnnotationLogic;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AnnotationMemberValueHolder;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public class ComQuestAPIAnnotationLogic extends DEMAnnotationLogic {
    /**
     * Keys into the annotation's member map; they must match the element names declared in
     * CustomFormParameters.
     */
    public static final String FORM_CONFIGURATION_ID_PARAM = "formConfigurationID";
    public static final String LINKED_TO_FORM_PARAM = "linkedToForm";

    public ComQuestAPIAnnotationLogic(String annotationFQName,
            String annotationName, boolean isPrimary) {
        super(annotationFQName, annotationName, isPrimary);
    }

    @Override
    public void addSourceCodeForAnnotation(IClassEnhancer classEnhancer, ClassEnhancementContext classEnhancementContext, AnnotationHolder annotation, AttributeHolder attribute) throws ResourceNotFoundException, DIFCodeGenerationException {
        try {
            String attributeName = attribute.getName();
            String annotationName = annotation.getName();
            Map<String, AnnotationMemberValueHolder> memberValues = annotation.getMembers();

            // Only @CustomFormParameters is handled here; for any other annotation the method
            // returns without adding code.
            if (annotationName.equals(CustomFormParameters.class.getCanonicalName())) {
                String parentID = EntityUtils.getEntityID(attribute.getParentClass());
                Entity parentType = EntityUtils.getEntityType(attribute.getParentClass());

                // Any parent entity type other than Stage ends in an
                // UnsupportedOperationException, which the generic catch below wraps into a
                // DIFCodeGenerationException.
                if (parentType == Entity.STAGE) {
                    String linkedToForm = StringUtils.toStringOrNull(memberValues.get(LINKED_TO_FORM_PARAM).toString());
                    String formConfigurationID = StringUtils.toStringOrNull(memberValues.get(FORM_CONFIGURATION_ID_PARAM));
                    // Default annotation value means no form ID was given
                    if (formConfigurationID.equalsIgnoreCase("CGID:Parameter ommited")) {
                        formConfigurationID = null;
                    }

                    // Hook the init Method
                    StringBuffer sb = new StringBuffer();
                    // Example: for a field named form, the snippet declares tmpform as the field
                    // cast to CustomFormInstance. If it is null, it calls
                    // CustomFormInstance.newInstance with the linkedToForm text and this, then
                    // stores the result back in form. Otherwise it resets the existing instance's
                    // form name and stage.
                    sb.append(CustomFormInstance.class.getCanonicalName() + " tmp" + attributeName + " = (" + CustomFormInstance.class.getCanonicalName() + ")" + attributeName + ";\n");
                    sb.append("if (tmp" + attributeName + " == null) {\n");
                    sb.append("    tmp" + attributeName + " = " + CustomFormInstance.class.getCanonicalName() + ".newInstance(\"" + linkedToForm + "\",this);\n");
                    sb.append("    " + attributeName + " = tmp" + attributeName + ";\n");
                    sb.append("} else {\n");
                    sb.append("    tmp" + attributeName + ".setFormName(\"" + linkedToForm + "\");\n");
                    sb.append("    tmp" + attributeName + ".setStageInstance(this);\n");
                    sb.append("}\n");
                    // The ID is spliced in as a long literal, so formConfigurationID must be
                    // numeric text; for example "42" yields Long.valueOf(42L).
                    if (formConfigurationID != null) {
                        sb.append("tmp" + attributeName + ".setFormID(" + Long.class.getCanonicalName() + ".valueOf(" + formConfigurationID + "L));\n");
                    }
                    // These two calls come last and run on both the new and the reused instance,
                    // after the name, stage and optional ID have been set.
                    sb.append("tmp" + attributeName + ".addToContext();\n");
                    sb.append("tmp" + attributeName + ".refreshParameters();");
                    // Targets the same CGStageInstance init hook that ComQuestAnnotationLogic uses
                    // for injected users.
                    classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__InjectedAttributesInitMethod__", sb.toString());

                } else {
                    throw new UnsupportedOperationException("(" + parentType.toString() + ": " + parentID + ") @" + CustomFormParameters.class.getSimpleName() + " can only be used for Stage entities.");
                }
            }
        } catch (ResourceNotFoundException e) {
            throw e;
        } catch (Exception e) {
            DIFCodeGenerationException exception;
            // An existing DIFCodeGenerationException is reused so its context is kept. Only a
            // newly wrapped exception records the original class name.
            if (e instanceof DIFCodeGenerationException) {
                exception = (DIFCodeGenerationException) e;
            } else {
                exception = new DIFCodeGenerationException(e);
                exception.addToExceptionContext("Original Class Name", classEnhancementContext.getOriginalClassObject().getFQName());
            }
            exception.addToExceptionContext("Annotation", annotation.getName());
            exception.addToExceptionContext("Attribute", attribute.getName());
            throw exception;
        }
    }
}
