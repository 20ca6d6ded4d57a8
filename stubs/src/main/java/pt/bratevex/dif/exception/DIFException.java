/* Stand-in for the DIF framework, written from the ComQuest callers: checked base exception with an ordered key/value context. */
package pt.bratevex.dif.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;

public abstract class DIFException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> exceptionContext = new LinkedHashMap<String, Object>();

	protected DIFException(String message, Throwable cause) {
		super(message, cause);
	}

	protected void putContext(String key, Object value) {
		exceptionContext.put(key, value);
	}

	protected void putContext(Map<String, ?> values) {
		if (values != null)
			exceptionContext.putAll(values);
	}

	/** Adds the stage, language, session and user of a request. */
	protected void putContext(IDIFContext ctx) {
		if (ctx == null)
			return;
		exceptionContext.put("Stage", ctx.getStage());
		exceptionContext.put("Language", ctx.getLanguage());
		if (ctx.getSession() != null) {
			exceptionContext.put("Session", ctx.getSession().getSessionID());
			if (ctx.getSession().isLogged())
				exceptionContext.put("User", ctx.getSession().getUser().getID());
		}
		if (ctx.getRequest() != null)
			exceptionContext.put("Parameters", ctx.getRequest().getParameters());
	}

	/** Message, cause and context as text. */
	public String getRenderedExceptionContext() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(": ").append(getMessage());
		for (Throwable c = getCause(); c != null && c != c.getCause(); c = c.getCause())
			sb.append("\n  caused by ").append(c);
		for (Map.Entry<String, Object> e : exceptionContext.entrySet())
			sb.append("\n  ").append(e.getKey()).append(" = ").append(e.getValue());
		return sb.toString();
	}

	public void log(LogLevel level) {
		String text = getRenderedExceptionContext();
		String name = level == null ? "ERROR" : level.name();
		if ("DEBUG".equals(name))
			DIFLogger.getLogger().debug(text);
		else if ("INFO".equals(name))
			DIFLogger.getLogger().info(text);
		else if ("WARN".equals(name))
			DIFLogger.getLogger().warn(text);
		else
			DIFLogger.getLogger().error(text);
	}
}
