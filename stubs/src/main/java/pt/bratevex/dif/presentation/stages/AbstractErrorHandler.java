/* Stand-in for the DIF framework, written from the ComQuest callers: base of the stages that handle exceptions routed to them. */
package pt.bratevex.dif.presentation.stages;

public abstract class AbstractErrorHandler {

	/** The first exception of that type in the cause chain of e (e included), null when there is none. */
	protected Exception getExceptionWithinStack(Class<? extends Exception> type, Exception e) {
		for (Throwable current = e; current != null; current = current.getCause() == current ? null : current.getCause())
			if (type.isInstance(current))
				return (Exception) current;
		return null;
	}
}
