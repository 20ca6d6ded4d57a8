/*
 * Holds a user's id, name, email and group list, filled either from an identity-manager user or
 * field by field. Attribute access by name covers id, name and email only, matching
 * getAttributeDefinitions.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesFromPOJO;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;

public class UserBean extends AbstractBeanAttributesFromPOJO {

	public static final String EMAIL = "email";
	public static final String ID = "id";
	public static final String NAME = "name";

	private String email;
	/**
	 * A joined string of group IDs, set only by the IDIFUser constructor or setGroupIDs. It is not
	 * reachable through attribute access.
	 */
	private String groupIDs;
	private String id;
	private String name;

	public UserBean() {
		super();
	}

	public UserBean(IDIFUser user) throws IdentityManagerException {
		this();
		setId(user.getID());
		setName(user.getName());
		setEmail(user.getEmail());

		List<String> groups = new ArrayList<String>();

		// A blank profile ID is skipped. Otherwise it comes first, so profile "staff" with groups
		// g1 and g2 gives the list [staff, g1, g2] before it is joined.
		if (StringUtils.isNotBlank(user.getProfileID())) {
			groups.add(user.getProfileID());
		}

		groups.addAll(user.getGroupIDs());

		setGroupIDs(CollectionUtils.listToCommaSeparatedString(groups));
	}

	public static Map<String, AttributeDefinition> getAttributeDefinitions() {

		Map<String, AttributeDefinition> attribsMap = new HashMap<String, AttributeDefinition>();

		// A new map is built on each call. Its keys match the ID, NAME and EMAIL constants.
		attribsMap.put("id", new AttributeDefinition("id", "id", String.class));
		attribsMap.put("name", new AttributeDefinition("name", "name", String.class));
		attribsMap.put("email", new AttributeDefinition("email", "email", String.class));

		return attribsMap;
	}

	protected Object getAttributeNoGraphNavigation(String attributeName) {

		// Unknown names, including "groupIDs", return null.
		if (attributeName.equals(EMAIL)) {
			return this.email;
		}
		if (attributeName.equals(ID)) {
			return this.id;
		}
		if (attributeName.equals(NAME)) {
			return this.name;
		}
		return null;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGroupIDs() {
		return groupIDs;
	}

	public void setGroupIDs(String groupIDs) {
		this.groupIDs = groupIDs;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setAttribute(String attributeName, Object attributeValue) {

		// Non-null values are stored through toString. A name outside the three constants is
		// ignored without error.
		String value = attributeValue == null ? null : attributeValue.toString();

		if (attributeName.equals(EMAIL)) {
			setEmail(value);
		} else if (attributeName.equals(ID)) {
			setId(value);
		} else if (attributeName.equals(NAME)) {
			setName(value);
		}

	}

	@Override
	public void setAttributeFromString(String attributeName, String attributeValue) {
		setAttribute(attributeName, attributeValue);
	}

}
