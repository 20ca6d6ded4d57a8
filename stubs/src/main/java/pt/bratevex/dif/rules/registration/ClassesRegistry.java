/* Stand-in for the DIF framework, written from the ComQuest callers: collects the rule group or flow classes a registrator hands in. */
package pt.bratevex.dif.rules.registration;

import java.util.ArrayList;
import java.util.List;

public class ClassesRegistry {

	private final List<Class<?>> classes = new ArrayList<Class<?>>();

	public void addClass(Class<?> clazz) {
		classes.add(clazz);
	}

	public List<Class<?>> getClasses() {
		return classes;
	}
}
