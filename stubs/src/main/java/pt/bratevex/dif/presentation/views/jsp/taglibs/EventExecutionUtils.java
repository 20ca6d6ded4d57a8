/* Stand-in for the DIF framework, written from the ComQuest callers: runs an AJAX event of a stage in-process. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.InternalFrameworkException;

public class EventExecutionUtils {

	/** Invokes the stage's @OnAJAX(eventID) method (any visibility, also inherited) and returns its result. */
	public static Object getAJAXResponse(IStageInstance stage, String eventID) throws InternalFrameworkException {
		for (Class<?> c = stage.getClass(); c != null; c = c.getSuperclass())
			for (Method method : c.getDeclaredMethods()) {
				OnAJAX event = method.getAnnotation(OnAJAX.class);
				if (event != null && event.value().equalsIgnoreCase(eventID) && method.getParameterCount() == 0) {
					try {
						method.setAccessible(true);
						return method.invoke(stage);
					}
					catch (InvocationTargetException e) {
						throw new InternalFrameworkException("AJAX event " + eventID + " failed", e.getCause());
					}
					catch (IllegalAccessException e) {
						throw new InternalFrameworkException("AJAX event " + eventID + " cannot be called", e);
					}
				}
			}
		throw new InternalFrameworkException("The stage has no AJAX event " + eventID, null);
	}
}
