/*
 * Filters user profiles by group membership through a single parameter, groupID. isValid splits
 * the user's comma-separated group IDs and passes when any one ID satisfies every parameter of any
 * one parameter group; with no parameter values it passes without reading the groups.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.annotations.FilterDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.comquest.business.implementations.comquest.ProfileUser;
import pt.bratevex.comquest.business.implementations.comquest.UserBean;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * 
 *         Profile filter by a user's group
 * 
 */
@FilterDefinition(id = "userGroup", profile = "user", description = "Filter for user group")
public class ProfileFilterUsersGroup<ProfileClass extends IProfileAccount<UserBean>>
		extends
		AbstractProfileFilterAccountImpl<UserBean, ProfileClass, UserBean> {

	/**
	 * Key of the only parameter, used by both getParameterKeys and getParameters.
	 */
	public final static String	GROUP_ID	= "groupID";

	@Override
	public Map<String, AttributeDefinition> getAttributeDefinitions()
			throws DefinitionClassNotAnnotated, SQLException,
			PropertyVetoException, DataSetException {
		return UserBean.getAttributeDefinitions();
	}

	@Override
	public List<String> getParameterKeys() {
		List<String> keys = new ArrayList<String>();

		keys.add(GROUP_ID);

		return keys;
	}

	@Override
	public Map<String, ParameterDefintion> getParameters() {
		Map<String, ParameterDefintion> paramMap = new HashMap<String, ParameterDefintion>();

		paramMap.put(GROUP_ID, new ParameterDefintion(GROUP_ID,
				"User group ID"));

		return paramMap;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public Boolean isValid() throws DefinitionClassNotAnnotated, SQLException,
			PropertyVetoException, DataSetException, ConfigurationException {
		ProfileUser profileUser = (ProfileUser) getProfileAccount();

		// No parameter values means no restriction, checked before the group IDs are read.
		if (getParameterValues().isEmpty()) {
			return true;
		}

		// The split does no trimming, so "1, 2" yields " 2" with a leading space; e.g. "3,7" with
		// one group [groupID=7] fails on "3", passes on "7" and returns true.
		for (String groupID : profileUser.getBusinessObject().getGroupIDs()
				.split(",")) {
			for (List<FilterParameter> parameterList : getParameterValues()
					.values()) {
				boolean isValid = true;

				for (FilterParameter param : parameterList) {
					// Every parameter is checked against the same group ID, whatever its key.
					isValid = isValid && param.isValidFor(groupID);
				}

				if (isValid) {
					return true;
				}
			}
		}

		return false;
	}

}
