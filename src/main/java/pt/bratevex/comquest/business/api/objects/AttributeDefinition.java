/*
 * Holds an attribute's id, description and type, either given directly or copied from a
 * utils-layer attribute definition. The setters return the same instance so calls can be chained,
 * and the type cannot change once the object is constructed.
 */
package pt.bratevex.comquest.business.api.objects;

public class AttributeDefinition {

	private final Class<?>	type;
	private String			description;
	private String			id;
	private String			originalID;

	@SuppressWarnings("rawtypes")
	public AttributeDefinition(pt.bratevex.utils.common.AttributeDefinition difModelAttrDef) {
		id = difModelAttrDef.getDatabaseId();
		description = difModelAttrDef.getName();
		type = difModelAttrDef.getType();
	}

	public AttributeDefinition(String id, String description, Class<?> type) {
		this.id = id;
		this.description = description;
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public AttributeDefinition setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getId() {
		return id;
	}

	public AttributeDefinition setId(String id) {
		this.id = id;
		return this;
	}

	public String getOriginalID() {
		return originalID;
	}

	public AttributeDefinition setOriginalID(String originalID) {
		this.originalID = originalID;
		return this;
	}

	public Class<?> getType() {
		return type;
	}

}
