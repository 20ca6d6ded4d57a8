/*
 * Extends the integrator contract with an account identifier, so configuration values can be read
 * per account, either one field at a time or all together as a map. It also returns the account's
 * stored AccountIntegrator record.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.model.data.AccountIntegrator;
import pt.bratevex.dif.model.dataset.DataSetException;

public interface IIntegratorAccount extends IIntegrator {

	public Long getAccountID();

	public AccountIntegrator getAccountIntegrator() throws DataSetException, DefinitionClassNotAnnotated;

	public String getConfiguration(String field) throws DefinitionClassNotAnnotated, DataSetException;

	public Map<String, String> getConfigurations() throws DefinitionClassNotAnnotated, DataSetException;

	public void setAccountID(Long accountID);

}
