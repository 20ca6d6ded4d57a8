/* Stand-in for the DIF framework, written from the ComQuest callers: name, description, Java type and database id of a data set attribute. */
package pt.bratevex.utils.common;

public class AttributeDefinition {

	private final String name;
	private final String description;
	private final Class<?> type;
	private final String databaseId;

	public AttributeDefinition(String name, String description, Class<?> type, String databaseId) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.databaseId = databaseId;
	}

	/** Human label. */
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@SuppressWarnings("rawtypes")
	public Class getType() {
		return type;
	}

	/** Column id usable in SQL. */
	public String getDatabaseId() {
		return databaseId;
	}

	@Override
	public String toString() {
		return name + "[" + databaseId + ":" + (type == null ? "?" : type.getSimpleName()) + "]";
	}
}
