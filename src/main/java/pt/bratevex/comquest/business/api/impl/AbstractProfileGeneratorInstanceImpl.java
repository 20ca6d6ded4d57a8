/*
 * Holds the per-account state of a generator object: the business object it works on, filter
 * parameters grouped under Integer keys, the profile account and the target instance. getInstance
 * in the parent class fills the account, parameters and target through the setters before
 * returning the object, and the business object is set either directly or by loading it from a
 * business key. The fields are plain references with no copying or validation.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractProfileGeneratorInstanceImpl<ProfileBusinessClass extends IBeanAttributes, ProfileAccountClass extends IProfileAccount<ProfileBusinessClass>, T extends IBeanAttributes> extends AbstractProfileGeneratorImpl<ProfileBusinessClass, ProfileAccountClass, T> implements IProfileGeneratorAccount<ProfileBusinessClass, ProfileAccountClass, T> {

	private T businessObject;
	/**
	 * Starts as an empty map so getParameterValues returns non-null until a caller replaces it;
	 * setParameterValues can store null.
	 */
	private Map<Integer, List<FilterParameter>> parameterValues = new HashMap<Integer, List<FilterParameter>>();
	private ProfileAccountClass profileAccount = null;
	private ITargetInstance<ProfileBusinessClass, ? extends IProfile<ProfileBusinessClass>, ? extends IProfileInstance<ProfileBusinessClass>> targetInstance;
	
	public AbstractProfileGeneratorInstanceImpl() {
		
	}
	
	public T getBusinessObject() {
		return businessObject;
	}
	
	/**
	 * Loads through the subclass hook and then remembers the result as the current business
	 * object, so a null result also clears any object set earlier.
	 */
	public T getBusinessObjectFromBusinessKey(String businessKey) throws DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, DataSetException, SQLException, PropertyVetoException, RuleGroupException, ConfigurationException {
		T obj = internalGetBusinessObjectFromBusinessKey(businessKey);
		setBusinessObject(obj);
		return obj;
	}
	
	public Map<Integer, List<FilterParameter>> getParameterValues() {
		return parameterValues;
	}

	public ProfileAccountClass getProfileAccount() {
		return this.profileAccount;
	}
	
	public ITargetInstance<ProfileBusinessClass, ? extends IProfile<ProfileBusinessClass>, ? extends IProfileInstance<ProfileBusinessClass>> getTargetInstance() {
		return this.targetInstance;
	}

	/**
	 * Subclasses turn a business key string into their business object here; the public loader
	 * stores whatever this returns.
	 */
	protected abstract T internalGetBusinessObjectFromBusinessKey(String businessKey) throws DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, DataSetException, SQLException, PropertyVetoException, RuleGroupException, ConfigurationException;
	
	public void setBusinessObject(T businessObject) {
		this.businessObject = businessObject;
	}
	
	/**
	 * Keeps the caller's map itself, so later changes the caller makes to it are visible here.
	 */
	public void setParameterValues(Map<Integer, List<FilterParameter>> parameterValues) {
		this.parameterValues = parameterValues;
	}
	
	public void setProfileAccount(ProfileAccountClass profileAccount) {
		this.profileAccount = profileAccount;
	}
	
	public void setTargetInstance(ITargetInstance<ProfileBusinessClass, ? extends IProfile<ProfileBusinessClass>, ? extends IProfileInstance<ProfileBusinessClass>> targetInstance) {
		this.targetInstance = targetInstance;
	}

}
