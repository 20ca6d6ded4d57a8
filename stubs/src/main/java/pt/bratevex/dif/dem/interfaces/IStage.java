/* Stand-in for the DIF framework, written from the ComQuest callers: stage metadata. */
package pt.bratevex.dif.dem.interfaces;

import java.util.Map;

public interface IStage {

	String getName();

	Map<String, String> getMessagesForLanguage(String language);

	String getMessageForLanguage(String language, String key);
}
