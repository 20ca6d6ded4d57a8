/*
 * Extends a generator with the state of one account-bound run: the profile account, the
 * integer-keyed filter parameter values, the current business object, the target instance and a
 * target ID in context, each with a getter and a setter. generateTargetList produces the list of T
 * for a profile account and an operator bean. getBusinessObjectFromBusinessKey resolves a single T
 * from a key string.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IProfileGeneratorAccount<ProfileBusinessClass extends IBeanAttributes, ProfileAccountClass extends IProfileAccount<ProfileBusinessClass>, T extends IBeanAttributes>
	extends IProfileGenerator<ProfileBusinessClass, ProfileAccountClass, T> {

	/**
	 * Besides data and configuration errors, this method and getBusinessObjectFromBusinessKey both
	 * declare IdentityManagerException, MissingContextException and RuleGroupException.
	 */
	public List<T> generateTargetList(ProfileAccountClass profileAccount, IBeanAttributes operator) throws DefinitionClassNotAnnotated,
	IdentityManagerException, MissingContextException, DataSetException, SQLException, PropertyVetoException, RuleGroupException, ConfigurationException;

	public T getBusinessObject();

	public T getBusinessObjectFromBusinessKey(String businessKey) throws DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException,
	DataSetException, SQLException, PropertyVetoException, RuleGroupException, ConfigurationException;

	public Map<Integer, List<FilterParameter>> getParameterValues();

	public ProfileAccountClass getProfileAccount();

	public Long getTargetIdInContext();

	/**
	 * Takes no argument and returns the held target instance, unlike IProfile.getTargetInstance,
	 * which takes a target ID.
	 */
	public ITargetInstance<ProfileBusinessClass, ? extends IProfile<ProfileBusinessClass>, ? extends IProfileInstance<ProfileBusinessClass>> getTargetInstance();

	public void setBusinessObject(T businessObject);

	public void setParameterValues(Map<Integer, List<FilterParameter>> parameterValues);

	public void setProfileAccount(ProfileAccountClass profileAccount);

	public void setTargetIdInContext(Long targetIdInContext);

	public void setTargetInstance(
	        ITargetInstance<ProfileBusinessClass, ? extends IProfile<ProfileBusinessClass>, ? extends IProfileInstance<ProfileBusinessClass>> targetInstance);

}
