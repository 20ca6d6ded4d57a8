/*
 * Declares a profile over a business object type T. It describes the profile's attributes,
 * parameters and email handling, converts between parameter maps and business objects, and binds
 * users to profile instances. Several getInstance overloads build an IProfileInstance for an
 * account from a user, a parameter map, a business key, a business object, or a business object
 * together with a stored ProfileInstance record. Related parts hang off it: filters, generators
 * and lists of values keyed by string, the parent integrator, and an account-scoped view through
 * getAccountInstance.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IProfile<T extends IBeanAttributes> {

	public boolean allowAutoMapToAccount();

	/**
	 * attemptUserBind comes in two forms, with and without an account ID, and reports success only
	 * as a boolean. bindToUser instead returns the bound IProfileInstance and also takes a
	 * parameter map.
	 */
	public boolean attemptUserBind(IDIFUser user) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException, SQLException,
	PropertyVetoException, ConfigurationException;

	public boolean attemptUserBind(Long accountID, IDIFUser user) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException,
	SQLException, PropertyVetoException, ConfigurationException;

	public IProfileInstance<T> bindToUser(Long accountID, IDIFUser user, Map<String, String> automappedParameters) throws DefinitionClassNotAnnotated,
	IdentityManagerException, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

	public IProfileAccount<T> getAccountInstance(Long accountID) throws DefinitionClassNotAnnotated, DataSetException;

	AttributeDefinition getAttributeDefinition(String identifier);

	public List<AttributeDefinition> getAttributeDefinitions();

	/**
	 * getBusinessObjectForParameters and getParametersForBusinessObject convert in opposite
	 * directions between a string map and T. Only this direction declares checked exceptions, so
	 * only building an object can surface data, SQL or configuration errors.
	 */
	public T getBusinessObjectForParameters(Map<String, String> parameters) throws DataSetException, DefinitionClassNotAnnotated, SQLException,
	PropertyVetoException, ConfigurationException;

	public List<AttributeDefinition> getConfigurationDefinitions();

	public String getDescription() throws DefinitionClassNotAnnotated;

	public List<String> getEmailAttributes();

	/**
	 * getEmailOptions gives string options per parameter ID.
	 * getEmailsAccordingToOptionsForInstance applies a parameter ID to one business object,
	 * returns ProcessedEmails, and may raise RGPDException.
	 */
	List<Option<String>> getEmailOptions(String parameterId);

	ProcessedEmails getEmailsAccordingToOptionsForInstance(T businessObject, String parameterId) throws RGPDException, DataSetException;

	/**
	 * Filters use T as both the profile's and the filter's business class, whereas generators
	 * allow any bean type for their own objects.
	 */
	public Map<String, IProfileFilter<T, IProfile<T>, T>> getFilters() throws DefinitionClassNotAnnotated, ConfigurationException;

	public Map<String, IProfileGenerator<T, IProfile<T>, ? extends IBeanAttributes>> getGenerators() throws DefinitionClassNotAnnotated,
	ConfigurationException;

	public String getID() throws DefinitionClassNotAnnotated;

	public IProfileInstance<T> getInstance(Long accountID, IDIFUser user) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException,
	SQLException, PropertyVetoException, ConfigurationException;

	public IProfileInstance<T> getInstance(Long accountID, Map<String, String> parameters) throws DefinitionClassNotAnnotated,
	IdentityManagerException, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

	public IProfileInstance<T> getInstance(Long accountID, String businessKey) throws DefinitionClassNotAnnotated, IdentityManagerException,
	DataSetException, SQLException, PropertyVetoException, ConfigurationException;

	public IProfileInstance<T> getInstance(Long accountID, T businessObject) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException,
	SQLException, PropertyVetoException, ConfigurationException;

	/**
	 * This overload takes an existing ProfileInstance record and declares fewer exceptions than
	 * the other getInstance forms: no SQL, PropertyVeto or configuration errors.
	 */
	public IProfileInstance<T> getInstance(Long accountID, T businessObject, ProfileInstance profileInstance) throws DefinitionClassNotAnnotated,
	IdentityManagerException, DataSetException;

	public Map<String, ILOVProfile<T, IProfile<T>>> getLOVs() throws DefinitionClassNotAnnotated, ConfigurationException;

	public List<String> getParameterKeys();

	public Map<String, String> getParametersForBusinessObject(T businessObject);

	public IIntegrator getParentIntegrator() throws DefinitionClassNotAnnotated, ConfigurationException;

	List<String> getPrimaryKeyAliases(String parameterId);

	public String getPrivateEmailConcentID();

	public List<String> getPrivateParameterKeys();

	/**
	 * Unlike getTargetInstance this takes a survey ID, and gives the instance of the survey's target;
	 * it declares only DataSetException.
	 */
	public ITargetInstance<T, IProfile<T>, IProfileInstance<T>> getSurveyTargetInstance(Long surveyId) throws DataSetException;

	/**
	 * Takes a target ID. Unlike getSurveyTargetInstance, this also declares definition, SQL,
	 * PropertyVeto and configuration exceptions.
	 */
	public ITargetInstance<T, IProfile<T>, IProfileInstance<T>> getTargetInstance(Long targetID) throws DefinitionClassNotAnnotated, DataSetException,
	SQLException, PropertyVetoException, ConfigurationException;

	public boolean hasAutoBindToUserCapability();

	/**
	 * Checks consent for one business object and, like the email lookup above, may raise
	 * RGPDException.
	 */
	boolean hasGivenConsentToPersonalEMail(T businessObject) throws RGPDException, DataSetException;

	public boolean isPublicProfile() throws DefinitionClassNotAnnotated;

}
