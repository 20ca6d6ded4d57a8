/* Stand-in for the DIF framework, written from the ComQuest callers: creates the user object injected into a stage. */
package pt.bratevex.dif.codegen.templates;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.utils.config.ConfigurationException;

public interface IInjectUserCreator {

	Object newUser(IDIFContext context) throws ConfigurationException;
}
