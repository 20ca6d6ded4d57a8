/*
 * Handles InvalidUserException for the comquest application. It finds that exception in the chain
 * of the one caught, shows a warning message and redirects to the home stage.
 */
package pt.bratevex.comquest.entities;

import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.InvalidUserException;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.ExceptionHandler;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.controller.DispatcherMode;
import pt.bratevex.dif.presentation.stages.AbstractErrorHandler;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name="Invalid User Error Stage", service="ComQuestErrorService")
@ExceptionHandler(exceptions="pt.bratevex.comquest.business.api.exceptions.InvalidUserException")
@DispatcherMode(authenticate = false, authorize = false)
public class ComQuestInvalidUserErrorHandlerStage extends AbstractErrorHandler {
	
	@Context
	protected IDIFContext context;
	
	@InjectMessages
	protected Map<String, String> messages;


	@Execute
	public void execute() {

		// The caught exception is read from a request attribute under this exact key.
		Exception originalException = (Exception) context.getRequest().getAttribute("RaisedExceptionCaghtInHandler");

		// Returns null when no InvalidUserException is found in the stack.
		Exception exception = getExceptionWithinStack(InvalidUserException.class, originalException);

		String messageDescription = null;

		// A missing exception or a blank message falls back to the errorDescription text.
		if (exception != null && ! StringUtils.isBlank(exception.getMessage())) {
			messageDescription = exception.getMessage();
		} else {
			messageDescription = messages.get("errorDescription");
		}

		context.addResultMessage("warn", messages.get("errorTitle"), messageDescription, true);
		context.redirectTo("home");
	}
}
