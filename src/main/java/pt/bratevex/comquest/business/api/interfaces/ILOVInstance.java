/*
 * Adds an account identifier to a list of values so it can produce entries. getItems returns a map
 * of string keys to string values narrowed by a filter string, and getValue looks up one key under
 * the same kind of filter.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.config.ConfigurationException;

public interface ILOVInstance extends ILOV {

	public Long getAccountID();

	public Map<String, String> getItems(String filter) throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

	public String getValue(String key, String filter) throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

	public void setAccountID(Long accountID);

}
