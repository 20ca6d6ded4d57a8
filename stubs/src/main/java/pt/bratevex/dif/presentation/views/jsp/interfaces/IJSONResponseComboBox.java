/* Stand-in for the DIF framework, written from the ComQuest callers: a JSON response of combo options (id and description). */
package pt.bratevex.dif.presentation.views.jsp.interfaces;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;

public interface IJSONResponseComboBox extends IJSONResponse {

	/** The description of the option with that id, null when there is none. */
	String getDescValueForID(IDIFContext context, String id);
}
