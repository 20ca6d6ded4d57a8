/* Stand-in for the DIF framework, written from the ComQuest callers: the result of an AJAX event, answered as JSON. */
package pt.bratevex.dif.presentation.ajax;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public interface IJSONResponse {

	/** All the records the response would return. */
	JSONRawData getRawData(IDIFContext context);

	/** The JSON answer (json-lib object); runs a pending REST action first. */
	Object getResponse(IDIFContext context);
}
