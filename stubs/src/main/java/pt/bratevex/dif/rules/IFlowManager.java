/* Stand-in for the DIF framework, written from the ComQuest callers: gives the instance of a flow class. */
package pt.bratevex.dif.rules;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;

public interface IFlowManager {

	Object getFlowInstance(Class<?> flowClass) throws FlowException, MissingContextException;
}
