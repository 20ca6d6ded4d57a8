/* Stand-in for the DIF framework, written from the ComQuest callers: the context of one request. */
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

public interface IDIFContext {

	IDIFSession getSession();

	IDIFRequest getRequest();

	String getLanguage();

	void addStageResult(String key, Object value);

	Map<String, Object> getStageResults();

	void addResultMessage(String type, String title, String text, boolean popup);

	void addResultMessage(String type, String title, String text, boolean popup, boolean html);

	void redirectTo(String stageID);

	void redirectTo(String stageID, boolean keepParameters);

	boolean hasRedirection();

	String getStage();

	void setResponseTitle(String title);

	Map<String, Object> getTemporaryAttributes();
}
