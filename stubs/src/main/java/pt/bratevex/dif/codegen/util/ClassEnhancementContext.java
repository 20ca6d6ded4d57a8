/* Stand-in for the DIF framework, written from the ComQuest callers: collects the code snippets added while enhancing a class. */
package pt.bratevex.dif.codegen.util;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.utils.bytecode.holders.ClassHolder;

public class ClassEnhancementContext {

	private final ClassHolder originalClass;
	private final Map<String, StringBuilder> enhancements = new LinkedHashMap<String, StringBuilder>();

	public ClassEnhancementContext(ClassHolder originalClass) {
		this.originalClass = originalClass;
	}

	/** Appends a snippet to a method of a generated class, in call order. */
	public void addEnhancement(String classKey, String methodKey, String javaSnippet) {
		enhancements.computeIfAbsent(classKey + "#" + methodKey, k -> new StringBuilder()).append(javaSnippet).append('\n');
	}

	/** The snippets added for that class and method (empty when none). */
	public String getEnhancements(String classKey, String methodKey) {
		StringBuilder sb = enhancements.get(classKey + "#" + methodKey);
		return sb == null ? "" : sb.toString();
	}

	public ClassHolder getOriginalClassObject() {
		return originalClass;
	}
}
