/*
 * Defines an integrator whose account settings are a database URL, username and password. The
 * three keys listed here decide which entries the inherited parser keeps, and the getters read
 * them through the cached account configuration.
 */
package pt.bratevex.comquest.business.api.impl;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.api.annotations.IntegratorDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.dif.model.dataset.DataSetException;

@IntegratorDefinition(
	id          = "siges", 
	description = "SIGES Integrator"
)
public abstract class AbstractIntegratorSQLDataSetProfiles extends AbstractIntegratorAccountImpl {

	/**
	 * These constants are the keys expected in the account's comma-separated configurationParams
	 * string, as in "databaseConnectionURL=value".
	 */
	public static String DB_URL = "databaseConnectionURL";
	
	public static String DB_USER = "databaseConnectionUsername";
	
	public static String DB_PASS = "databaseConnectionPassword"; 
	
	/**
	 * Builds a new list on each call; these ids become the keys of getConfigurations, with null
	 * for any key missing from the stored string.
	 */
	@Override
	public List<AttributeDefinition> getConfigurationDefinitions() {
		List<AttributeDefinition> keys = new ArrayList<AttributeDefinition>();
		keys.add(new AttributeDefinition(DB_URL, "BD connection URL", String.class));
		keys.add(new AttributeDefinition(DB_USER, "BD connection username", String.class));
		keys.add(new AttributeDefinition(DB_PASS, "BD connection password", String.class));
		return keys;
	}

	public String getDatabasePassword() throws DefinitionClassNotAnnotated, DataSetException {
		return getConfiguration(DB_PASS);
	}
	
	public String getDatabaseURL() throws DefinitionClassNotAnnotated, DataSetException {
		return getConfiguration(DB_URL);
	}

	public String getDatabaseUserName() throws DefinitionClassNotAnnotated, DataSetException {
		return getConfiguration(DB_USER);
	}
	
}
