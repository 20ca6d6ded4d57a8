/*
 * Declares a generator over a profile, typed by the profile's business class, the profile class
 * and the generated business class T. It publishes parameters and attribute definitions and can
 * nest child generators of any types, keyed by string. It builds an account-bound
 * IProfileGeneratorAccount from a profile account, parameter values and a target instance. A group
 * of survey-instance methods derives business keys, key values, business data and identifiers from
 * bean objects.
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
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IProfileGenerator<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, T extends IBeanAttributes> {

	public Map<String, AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException,
	DataSetException, ConfigurationException;

	public Map<String, IProfileGenerator<? extends IBeanAttributes, ? extends IProfile<? extends IBeanAttributes>, ? extends IBeanAttributes>> getChildProfileGenerators()
	throws DefinitionClassNotAnnotated, ConfigurationException;

	public String getDescription() throws DefinitionClassNotAnnotated;

	/**
	 * Unlike getParameterKeys, this method does not declare ConfigurationException.
	 */
	public List<String> getGeneratorBindingKeys() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException;

	public String getID() throws DefinitionClassNotAnnotated;

	/**
	 * The account class is a method-level type parameter, so the returned generator account keeps
	 * the caller's exact IProfileAccount subtype.
	 */
	public <ProfileAccountClass extends IProfileAccount<ProfileBusinessClass>> IProfileGeneratorAccount<ProfileBusinessClass, ProfileAccountClass, T> getInstance(
			ProfileAccountClass profileAccount,	Map<Integer, List<FilterParameter>> parameterValues,
			ITargetInstance<ProfileBusinessClass, ? extends IProfile<ProfileBusinessClass>, ? extends IProfileInstance<ProfileBusinessClass>> targetInstance);

	public List<String> getParameterKeys() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

	public Map<String, ParameterDefintion> getParameters() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException,
	ConfigurationException;

	public ProfileClass getProfile() throws DefinitionClassNotAnnotated, ConfigurationException;

	public String getProfileID() throws DefinitionClassNotAnnotated;

	public String getSurveyInstanceBusinessData(IBeanAttributes target);

	/**
	 * Business keys flow both ways. A key string comes from a bean or from a value map, key values
	 * come from a bean or back from a key ID, and getSurveyInstanceBusinessKeyIDs lists the IDs.
	 */
	public String getSurveyInstanceBusinessKey(IBeanAttributes target);

	String getSurveyInstanceBusinessKey(Map<String, String> values);

	List<String> getSurveyInstanceBusinessKeyIDs();

	public Map<String, String> getSurveyInstanceBusinessKeyValues(IBeanAttributes beanObject);

	public Map<String, String> getSurveyInstanceBusinessKeyValuesFromBusinessKeyID(String businessKeyID);

	public String getSurveyInstanceIdentifier(IBeanAttributes target, String identifierParameter);

	public String getTitleTemplateDefault();

	public boolean isActive() throws ConfigurationException;
}
