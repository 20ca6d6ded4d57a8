/*
 * Generates injection code for fields marked @InjectBackOfficeUser or @InjectUser during class
 * enhancement. For each such field, it appends an assignment to the stage's injected-attributes
 * init method. That assignment fetches the user through getTemplateResources().getInjectedUser,
 * using the user class's simple name and the context, and casts the result to that class. The name
 * matches the id under which ComQuestAppModule binds the creator. Other annotations add nothing.
 */
package pt.bratevex.dif.dem.annotations.comquest;

import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.dem.DEMAnnotationLogic;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.dem.annotations.comquest.users.UserComQuest;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public class ComQuestAnnotationLogic extends DEMAnnotationLogic
{

	public ComQuestAnnotationLogic(String annotationFQName, String annotationName, boolean isPrimary) {
		super(annotationFQName, annotationName, isPrimary);
	}

	@Override
	public void addSourceCodeForAnnotation(IClassEnhancer classEnhancer, ClassEnhancementContext classEnhancementContext, AnnotationHolder annotation, AttributeHolder attribute)
			throws ResourceNotFoundException, DIFCodeGenerationException 
	{
		String attributeName = attribute.getName();
        String annotationName = annotation.getName();

        // Example: a field named currentUser gets this.currentUser=(BackOfficeUserComQuest, fully
        // qualified)getTemplateResources().getInjectedUser("BackOfficeUserComQuest",getContext());
        if (annotationName.equals(InjectBackOfficeUser.class.getCanonicalName())) {
    		classEnhancementContext.addEnhancement("CGStageInstance","__Stage__InjectedAttributesInitMethod__",
    				"this." + attributeName + "=(" + BackOfficeUserComQuest.class.getCanonicalName() + ")"+
    				"getTemplateResources().getInjectedUser(\"" + BackOfficeUserComQuest.class.getSimpleName()+"\",getContext());");
        }   
        
        // This check is independent of the one above; an annotation name can match only one of
        // them.
        if (annotationName.equals(InjectUser.class.getCanonicalName())) {
    		classEnhancementContext.addEnhancement("CGStageInstance","__Stage__InjectedAttributesInitMethod__",
    				"this." + attributeName + "=(" + UserComQuest.class.getCanonicalName() + ")"+
    				"getTemplateResources().getInjectedUser(\"" + UserComQuest.class.getSimpleName()+"\",getContext());");
        }
        
	}

}
