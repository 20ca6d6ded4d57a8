/*
 * Holds the per-account state of a profile filter: the business object whose attributes are read,
 * the input parameter values, and the profile account. getInstance in AbstractProfileFilterImpl
 * fills in the account and the parameters. The business object is set separately and must be
 * present before getAttribute or getAttributes is called.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilterAccount;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractProfileFilterAccountImpl<ProfileBusinessClass extends IBeanAttributes, ProfileAccountClass extends IProfileAccount<ProfileBusinessClass>,T extends IBeanAttributes> extends AbstractProfileFilterImpl<ProfileBusinessClass, ProfileAccountClass, T> implements IProfileFilterAccount<ProfileBusinessClass, ProfileAccountClass, T> {

	/**
	 * The business object.
	 */
	private T businessObject;
	
	/**
	 * The parameter values (input parameters)
	 */
	private Map<Integer, List<FilterParameter>> parameterValues = new HashMap<Integer, List<FilterParameter>>();
	
	/**
	 * The profile account
	 */
	private ProfileAccountClass profileAccount = null;
	
	@Override
	public String getAttribute(String key) {
		return getBusinessObject().getAttributeAsString(key);
	}

	
	/**
	 * One entry per attribute definition, keyed by its id, with the value read from the business
	 * object; the definitions come from getAttributeDefinitions, which in the base class returns
	 * getCGAttributeDefinitions.
	 */
	@Override
	public Map<String, String> getAttributes() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		Map<String,String> attrs = new HashMap<String,String>();
		for (AttributeDefinition def : getAttributeDefinitions().values())
			attrs.put(def.getId(), getAttribute(def.getId()));
		return attrs;
	}
	
	@Override
	public T getBusinessObject() {
		return businessObject;
	}

	@Override
	public Map<Integer, List<FilterParameter>> getParameterValues() {
		return parameterValues;
	}

	@Override
	public ProfileAccountClass getProfileAccount() {
		return profileAccount;
	}

	@Override
	public void setBusinessObject(T businessObject) {
		this.businessObject = businessObject;
	}

	/**
	 * Stores the given map itself, so later changes the caller makes to it are seen here; it
	 * replaces the empty map set at construction.
	 */
	@Override
	public void setParameterValues(Map<Integer, List<FilterParameter>> parameterValues) {
		this.parameterValues = parameterValues;
	}

	@Override
	public void setProfileAccount(ProfileAccountClass profileAccount) {
		this.profileAccount = profileAccount;
	}

}
