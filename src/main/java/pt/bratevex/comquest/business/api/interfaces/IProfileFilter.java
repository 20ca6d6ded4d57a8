/*
 * Declares a filter over a profile, typed by the profile's business class, the profile class and
 * the filter's own business class T. It publishes its parameters and attribute definitions and
 * exposes its lists of values keyed by string. Through getInstance it can be bound to a profile
 * account together with parameter values. The two applyValidationQuery methods take a caller's
 * validation Query and return a Query, and hasValidationByQuery is a flag that sits beside them.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IProfileFilter<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, T extends IBeanAttributes> {

	/**
	 * parameterValues maps an integer key to a list of FilterParameter entries. The same map shape
	 * is passed to getInstance and held by the account-bound filter.
	 */
	public Query<? extends IBeanAttributes> applyValidationQueryFilters(Query<? extends IBeanAttributes> validationQuery, Map<Integer, List<FilterParameter>> parameterValues)
	throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, ConfigurationException;

	/**
	 * Takes only the query, with no parameter values, and returns a Query of any bean type.
	 */
	public Query<? extends IBeanAttributes> applyValidationQueryJoins(Query<? extends IBeanAttributes> validationQuery)
	throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, ConfigurationException;

	public Map<String, AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException,
	DataSetException, ConfigurationException;

	public String getDescription() throws DefinitionClassNotAnnotated;

	public String getID() throws DefinitionClassNotAnnotated;

	/**
	 * The returned account-bound filter is typed on IProfileAccount rather than on this filter's
	 * ProfileClass.
	 */
	public IProfileFilterAccount<ProfileBusinessClass, IProfileAccount<ProfileBusinessClass>, T> getInstance(IProfileAccount<ProfileBusinessClass> profileAccount,
			Map<Integer, List<FilterParameter>> parameterValues);

	public Map<String, ILOVProfileFilter<T, ProfileBusinessClass, IProfileFilter<ProfileBusinessClass, IProfile<ProfileBusinessClass>, T>>> getLOVs()
	throws DefinitionClassNotAnnotated, ConfigurationException;

	public List<String> getParameterKeys() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

	public Map<String, ParameterDefintion> getParameters() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException,
	ConfigurationException;

	public ProfileClass getProfile() throws DefinitionClassNotAnnotated, ConfigurationException;

	public String getProfileID() throws DefinitionClassNotAnnotated;

	public boolean hasValidationByQuery();

	public boolean isActive() throws ConfigurationException;
}
