/*
 * Presents an SQL data set as a profile whose business objects are GenericBeanAttributes rows.
 * Attribute definitions are copied from the data set's model definitions, and a business object is
 * found by adding one equality condition per parameter to a single query. Subclasses supply the
 * data set through getDataSet. Database URL, user name and password come from the parent
 * integrator account, which must be an AbstractIntegratorSQLDataSetProfiles; getSessionFactory
 * builds its factory from those three values.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.jdbc.DatabaseSessionFactory;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.ISQLTraceInterceptor;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractProfileSQLDataSetImpl extends AbstractProfileInstanceImpl<GenericBeanAttributes> {

	/**
	 * Set and read only through the accessors below; nothing else in this class uses it.
	 */
	protected ISQLTraceInterceptor sqlInterceptor;


	@Override
	public List<AttributeDefinition> getAttributeDefinitions() {
		List<AttributeDefinition> defs = new ArrayList<AttributeDefinition>();

		try {
			// The fully qualified type is the model-side definition, distinct from the imported
			// API AttributeDefinition. Each one is copied by name, description and type, and its
			// database id is kept as the original ID.
			for (pt.bratevex.utils.common.AttributeDefinition modelDef : getDataSet().getAttributesDefinition().values()) {
				defs.add(new AttributeDefinition(modelDef.getName(), modelDef.getDescription(), modelDef.getType())
						.setOriginalID(modelDef.getDatabaseId()));
			}
		} catch (Exception e) {
			// A failure while reading the data set is printed and rethrown unchecked, so callers
			// never get a partial list as if it were complete.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return defs;
	}


	@Override
	public GenericBeanAttributes getBusinessObjectForParameters(Map<String, String> parameters) throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, ConfigurationException {

		Query<GenericBeanAttributes> query = getDataSet().query();

		// Every entry adds an equals condition on the same query, so for
		// {"code":"A1","year":"2020"} both conditions are applied. An empty map adds none.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			query.equals(entry.getKey(), entry.getValue());
		}

		return query.singleValue();
	}


	@Override
	public List<AttributeDefinition> getConfigurationDefinitions() {
		// A new empty list on each call, so a caller that changes it affects nothing else.
		return new ArrayList<AttributeDefinition>();
	}


	/**
	 * Called again on every attribute-definition and lookup request in this class.
	 */
	protected abstract SQLDataSet getDataSet() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;


	public String getDatabasePassword() throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {
		return getParentIntegratorSQLDataSetProfiles().getDatabasePassword();
	}


	public String getDatabaseURL() throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {
		return getParentIntegratorSQLDataSetProfiles().getDatabaseURL();
	}


	public String getDatabaseUserName() throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {
		return getParentIntegratorSQLDataSetProfiles().getDatabaseUserName();
	}


	protected AbstractIntegratorSQLDataSetProfiles getParentIntegratorSQLDataSetProfiles() throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {
		try {
			// A parent account of another type fails the cast and becomes an unchecked
			// RuntimeException, without the original exception as its cause.
			return (AbstractIntegratorSQLDataSetProfiles) getParentIntegratorAccount();
		} catch (ClassCastException e) {
			throw new RuntimeException("Instantiation failed: Profiles that extend AbstractProfileSQLDataSetImpl must be linked to integrators that extend AbstractProfileSQLDataSetImpl!");
		}
	}


	public DatabaseSessionFactory getSessionFactory() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		// The parent is looked up once for each of the three credentials passed to getInstance.
		return DatabaseSessionFactory.getInstance(getParentIntegratorSQLDataSetProfiles().getDatabaseURL(), getParentIntegratorSQLDataSetProfiles().getDatabaseUserName(),
				getParentIntegratorSQLDataSetProfiles().getDatabasePassword());
	}


	public ISQLTraceInterceptor getSqlInterceptor() {
		return sqlInterceptor;
	}


	public void setSqlInterceptor(ISQLTraceInterceptor sqlInterceptor) {
		this.sqlInterceptor = sqlInterceptor;
	}


	@Override
	public ITargetInstance<GenericBeanAttributes, IProfile<GenericBeanAttributes>, IProfileInstance<GenericBeanAttributes>> getTargetInstance(Long targetID) throws DefinitionClassNotAnnotated,
	    DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		// Each call builds a new target bound to this profile.
		return new TargetSQLDataSetImpl(this, targetID);
	}

}
