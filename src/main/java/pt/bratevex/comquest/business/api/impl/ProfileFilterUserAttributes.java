/*
 * Filters user profiles by the values of their attributes. Parameter keys and definitions are
 * rebuilt on each call from the current profile's attribute definitions, while
 * getAttributeDefinitions returns UserBean's definitions. isValid reads the profile's user and
 * passes when all parameters in any one parameter group match the user's attribute strings; with
 * no parameter values at all it passes.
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
 *         Profile filter by a account's attribute
 * 
 */
@FilterDefinition(id = "userAttributes", profile = "user", description = "Filter for user attributes")
public class ProfileFilterUserAttributes<ProfileClass extends IProfileAccount<UserBean>>
		extends
		AbstractProfileFilterAccountImpl<UserBean, ProfileClass, UserBean> {

	public ProfileFilterUserAttributes() {

	}

	@Override
	public Map<String, AttributeDefinition> getAttributeDefinitions()
			throws DefinitionClassNotAnnotated, SQLException,
			PropertyVetoException, DataSetException {
		return UserBean.getAttributeDefinitions();
	}

	@Override
	public List<String> getParameterKeys() throws ConfigurationException {
		List<String> keys = new ArrayList<String>();

		try {
			// The profile is cast unchecked to IProfileAccount<UserBean>; a
			// DefinitionClassNotAnnotated is caught and printed, so the caller receives the keys
			// gathered so far, possibly none, instead of the exception.
			for (AttributeDefinition attr : ((IProfileAccount<UserBean>) getProfile())
					.getAttributeDefinitions()) {
				keys.add(attr.getId());
			}
		} catch (DefinitionClassNotAnnotated e) {
			e.printStackTrace();
		}

		return keys;
	}

	@Override
	public Map<String, ParameterDefintion> getParameters()
			throws ConfigurationException {
		Map<String, ParameterDefintion> paramMap = new HashMap<String, ParameterDefintion>();

		try {
			// Same loop as getParameterKeys, with the same catch; a repeated id overwrites the
			// earlier entry, and the description becomes the label.
			for (AttributeDefinition attr : ((IProfileAccount<UserBean>) getProfile())
					.getAttributeDefinitions()) {
				paramMap.put(attr.getId(),
						new ParameterDefintion(attr.getId(), attr
								.getDescription()));
			}
		} catch (DefinitionClassNotAnnotated e) {
			e.printStackTrace();
		}

		return paramMap;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public Boolean isValid() throws DefinitionClassNotAnnotated, SQLException,
			PropertyVetoException, DataSetException, ConfigurationException {
		// The account is cast to ProfileUser, so an account of another type throws
		// ClassCastException here.
		ProfileUser profileUser = (ProfileUser) getProfileAccount();

		// No parameter values means no restriction, checked before the user is read.
		if (getParameterValues().isEmpty()) {
			return true;
		}

		UserBean user = profileUser.getBusinessObject();

		// Map entries are alternatives, OR between groups and AND inside one; e.g. groups {1:
		// [dept=A, role=B], 2: [dept=C]} with a user whose dept is C fail group 1 and pass group
		// 2, giving true.
		for (List<FilterParameter> parameterList : getParameterValues()
				.values()) {
			boolean isValid = true;

			for (FilterParameter param : parameterList) {
				// The && short-circuits, so once one parameter fails, isValidFor is not called for
				// the rest of that group.
				isValid = isValid
						&& param.isValidFor(user.getAttributeAsString(param
								.getKey()));
			}

			if (isValid) {
				return true;
			}
		}

		// Reached only when every group had a failing parameter; a group with an empty list passes
		// because isValid starts true.
		return false;
	}

}
