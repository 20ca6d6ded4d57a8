/*
 * Binds a profile to an account. It holds the account ID through a getter and setter, reads
 * per-account configuration by field or as a whole map, returns the stored AccountProfile record,
 * and reaches the parent integrator's account-scoped view.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IProfileAccount<T extends IBeanAttributes> extends IProfile<T> {

	public Long getAccountID();

	public AccountProfile getAccountProfile() throws DataSetException, DefinitionClassNotAnnotated;

	public String getConfiguration(String field) throws DefinitionClassNotAnnotated, DataSetException;

	public Map<String, String> getConfigurations() throws DefinitionClassNotAnnotated, DataSetException;

	public IIntegratorAccount getParentIntegratorAccount() throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException;

	public void setAccountID(Long accountID);

}
