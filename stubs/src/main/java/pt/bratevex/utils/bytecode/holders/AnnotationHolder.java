/* Stand-in for the DIF framework, written from the ComQuest callers: an annotation with all its member values (defaults included). */
package pt.bratevex.utils.bytecode.holders;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationHolder {

	private final Annotation annotation;

	public AnnotationHolder(Annotation annotation) {
		this.annotation = annotation;
	}

	/** The annotation's fully qualified name. */
	public String getName() {
		return annotation.annotationType().getCanonicalName();
	}

	public Map<String, AnnotationMemberValueHolder> getMembers() {
		Map<String, AnnotationMemberValueHolder> members = new LinkedHashMap<String, AnnotationMemberValueHolder>();
		for (Method m : annotation.annotationType().getDeclaredMethods())
			try {
				members.put(m.getName(), new AnnotationMemberValueHolder(m.invoke(annotation)));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		return members;
	}
}
