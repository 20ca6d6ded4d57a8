/* Stand-in for the DIF framework, written from the ComQuest callers: message lists of applications and other classes. */
package pt.bratevex.dif.dem.managers;

import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.objects.messages.MessageList;

public interface IMessageManager {

	MessageList getMessageList(IApplication application);

	Map<String, String> getMessages(IApplication application, String language);

	MessageList collectEntityMessagesFromRepository(Class<?> entityClass);
}
