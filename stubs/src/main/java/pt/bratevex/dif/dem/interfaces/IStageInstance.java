/* Stand-in for the DIF framework, written from the ComQuest callers: what a running stage (the generated subclass) offers. */
package pt.bratevex.dif.dem.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.parameters.IParameters;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;

public interface IStageInstance {

	IDIFContext getContext();

	/** The stage messages of the request language (mutable). */
	Map<String, String> getMessages();

	IParameters getParameters();

	ParameterErrors getParameterErrors();
}
