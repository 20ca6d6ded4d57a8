/* Stand-in for the DIF framework, written from the ComQuest callers: generates a stage's subclass (implements IStageInstance) with Javassist, including the code the annotation logic classes add. */
package pt.bratevex.dif.dem.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;

import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.dem.DEMAnnotationLogic;
import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;
import pt.bratevex.dif.dem.annotations.metaannotations.Primary;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.utils.CodeGenUtil4Javassist;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.bytecode.holders.HolderRepository;

public class StageClassGenerator implements IClassEnhancer {

	public static final String CLASS_KEY = "CGStageInstance";
	public static final String INIT_METHOD = "__Stage__InjectedAttributesInitMethod__";

	private static final Map<Class<?>, Class<?>> generated = new ConcurrentHashMap<Class<?>, Class<?>>();

	/** The generated class of a stage (made once). */
	public static Class<?> getStageClass(Class<?> stage) throws Exception {
		synchronized (generated) {
			Class<?> c = generated.get(stage);
			if (c == null) {
				HolderRepository.initializeInternals();
				try {
					c = new StageClassGenerator().generate(stage);
				} finally {
					HolderRepository.cleanUp();
				}
				generated.put(stage, c);
			}
			return c;
		}
	}

	private Class<?> generate(Class<?> stage) throws Exception {
		String rt = StageRuntime.class.getName();
		ClassHolder holder = CodeGenUtil4Javassist.createNewClassHolder(stage.getName() + CLASS_KEY);
		holder.setSuperClass(stage.getName());
		CtClass cc = holder.getManagedClass();
		cc.addInterface(cc.getClassPool().get(IStageInstance.class.getName()));
		cc.addField(CtField.make("public " + rt + " __dif;", cc));
		cc.addConstructor(CtNewConstructor.defaultConstructor(cc));
		holder.addOrReplaceMethod("public pt.bratevex.dif.controller.interfaces.IDIFContext getContext() { return __dif.getContext(); }");
		holder.addOrReplaceMethod("public java.util.Map getMessages() { return __dif.getMessages(); }");
		holder.addOrReplaceMethod("public pt.bratevex.dif.dem.objects.parameters.IParameters getParameters() { return __dif.getParameters(); }");
		holder.addOrReplaceMethod("public pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors getParameterErrors() { return __dif.getParameterErrors(); }");
		holder.addOrReplaceMethod("public " + rt + " getTemplateResources() { return __dif; }");

		// the annotation logic of every annotated field of the hierarchy adds its snippets
		ClassEnhancementContext context = new ClassEnhancementContext(new ClassHolder(cc.getClassPool().get(stage.getName())));
		for (Class<?> c = stage; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				for (Annotation a : f.getAnnotations()) {
					AnnotationLogicClass logicClass = a.annotationType().getAnnotation(AnnotationLogicClass.class);
					if (logicClass == null)
						continue;
					DEMAnnotationLogic logic = (DEMAnnotationLogic) Class.forName(logicClass.value(), true, HolderRepository.getClassLoader())
							.getConstructor(String.class, String.class, boolean.class)
							.newInstance(a.annotationType().getName(), a.annotationType().getSimpleName(), a.annotationType().isAnnotationPresent(Primary.class));
					logic.addSourceCodeForAnnotation(this, context, new AnnotationHolder(a), new AttributeHolder(f.getName(), context.getOriginalClassObject()));
				}
		holder.addOrReplaceMethod("public void " + INIT_METHOD + "() {\n" + context.getEnhancements(CLASS_KEY, INIT_METHOD) + "}");
		return holder.writeClass();
	}
}
