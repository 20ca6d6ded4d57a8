/*
 * Binds an integrator to one account. The account ID set by setAccountID is the key that the
 * inherited lookups in AbstractIntegratorImpl use to load this account's AccountIntegrator record
 * and its parsed configuration, and that configuration is kept here after the first read.
 */
package pt.bratevex.comquest.business.api.impl;

import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IIntegratorAccount;
import pt.bratevex.comquest.model.data.AccountIntegrator;
import pt.bratevex.dif.model.dataset.DataSetException;

public abstract class AbstractIntegratorAccountImpl extends AbstractIntegratorImpl implements IIntegratorAccount {

	/**
	 * The account ID
	 */
	private Long accountID;

	/**
	 * The cached map of configurations
	 */
	private Map<String, String> confs = null;

	@Override
	public Long getAccountID() {
		return accountID;
	}

	@Override
	public AccountIntegrator getAccountIntegrator() throws DataSetException, DefinitionClassNotAnnotated {
		return getAccountIntegrator(getAccountID());
	}

	@Override
	public String getConfiguration(String key) throws DefinitionClassNotAnnotated, DataSetException {
		return getConfigurations().get(key);
	}

	/**
	 * Loaded once, on the first call, for whatever account ID is set at that moment; later calls
	 * return the same map.
	 */
	@Override
	public Map<String, String> getConfigurations() throws DefinitionClassNotAnnotated, DataSetException {
		if (confs == null)
			confs = getConfigurations(getAccountID());
		return confs;
	}

	/**
	 * Always throws, so getAccountInstance in the base class works only on a subclass that
	 * overrides this method.
	 */
	@Override
	public IIntegratorAccount internalGetInstance() {
		throw new RuntimeException(new ComQuestException("This method must be implemented by the ComQuest engine. This should never happen!"));
	}

	@Override
	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}

}
