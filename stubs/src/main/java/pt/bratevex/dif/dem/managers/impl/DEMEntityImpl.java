/* Stand-in for the DIF framework, written from the ComQuest callers: a registered provider, application, service or stage. */
package pt.bratevex.dif.dem.managers.impl;

import java.util.Map;

import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.objects.messages.MessageList;

public class DEMEntityImpl implements IStage, IApplication {

	private final Entity type;
	private final String id;
	private final String name;
	private final String parentID;
	private final Class<?> entityClass;
	private final MessageList messages;

	public DEMEntityImpl(Entity type, String id, String name, String parentID, Class<?> entityClass) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.parentID = parentID;
		this.entityClass = entityClass;
		this.messages = new MessageList(entityClass);
	}

	public Entity getType() {
		return type;
	}

	public String getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The ID of the owning provider, application or service. */
	public String getParentID() {
		return parentID;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public MessageList getMessageList() {
		return messages;
	}

	@Override
	public Map<String, String> getMessagesForLanguage(String language) {
		return messages.getMessages(language);
	}

	@Override
	public String getMessageForLanguage(String language, String key) {
		return messages.getMessages(language).get(key);
	}

	@Override
	public String toString() {
		return type + " " + id;
	}
}
