/* Stand-in for the DIF framework, written from the ComQuest callers: what a generated stage instance delegates to during one request. */
package pt.bratevex.dif.dem.runtime;

import java.util.Map;

import pt.bratevex.dif.codegen.templates.IInjectUserCreator;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IParameters;
import pt.bratevex.dif.dem.objects.parameters.ParametersImpl;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class StageRuntime {

	private final IDIFContext context;
	private final Map<String, String> messages;
	private final ParametersImpl parameters;
	private final ParameterErrors parameterErrors = new ParameterErrors();

	public StageRuntime(IDIFContext context, IStageInstance stage, Map<String, String> messages) {
		this.context = context;
		this.messages = messages;
		this.parameters = new ParametersImpl(stage);
	}

	public IDIFContext getContext() {
		return context;
	}

	public Map<String, String> getMessages() {
		return messages;
	}

	public IParameters getParameters() {
		return parameters;
	}

	public ParameterErrors getParameterErrors() {
		return parameterErrors;
	}

	/** The user object made by the IInjectUserCreator bound under that id. */
	public Object getInjectedUser(String creatorID, IDIFContext ctx) throws Exception {
		IInjectUserCreator creator = DIFIoCRegistry.getRegistry().getImplementation(IInjectUserCreator.class, creatorID);
		if (creator == null)
			throw new IllegalStateException("No IInjectUserCreator bound with id " + creatorID);
		return creator.newUser(ctx);
	}
}
