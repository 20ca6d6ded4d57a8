/* Stand-in for the DIF framework, written from the ComQuest callers: message lists of applications and of other classes (add-ons). */
package pt.bratevex.dif.dem.managers.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;

public class MessageManagerImpl implements IMessageManager {

	private final Map<Class<?>, MessageList> byClass = new ConcurrentHashMap<Class<?>, MessageList>();

	@Override
	public MessageList getMessageList(IApplication application) {
		return ((DEMEntityImpl) application).getMessageList();
	}

	@Override
	public Map<String, String> getMessages(IApplication application, String language) {
		return getMessageList(application).getMessages(language);
	}

	@Override
	public MessageList collectEntityMessagesFromRepository(Class<?> entityClass) {
		return byClass.computeIfAbsent(entityClass, MessageList::new);
	}
}
