/*
 * Represents one instance of a profile bound to an account, holding the business object it
 * describes, the parameters that identify it, the account configuration and the user tied to its
 * stored record. The business object and the parameter map stay linked: setting the object
 * rewrites the parameter entries from its attributes, and reading the object while it is unset
 * loads it from the parameters. updateProfileInstance turns the parameters into a sorted string,
 * creates or updates the stored ProfileInstance through createOrUpdate and caches it, resolving
 * the user from the identity manager the first time a user id appears. Configuration values and
 * the stored record are fetched lazily and kept for the life of the object.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IIntegratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractProfileInstanceImpl<T extends IBeanAttributes> extends AbstractProfileImpl<T> implements IProfileInstance<T> {

	private Long accountID;
	private T businessObject;
	/**
	 * Filled on first getConfigurations call from the account id at that moment; later changes to
	 * accountID do not refresh it.
	 */
	private Map<String, String> confs = null;
	private IDIFUser difUser;
	/**
	 * LinkedHashMap keeps parameters in insertion order; getParametersAsString sorts them anyway
	 * before building the string.
	 */
	private Map<String, String> parameters = new LinkedHashMap<String, String>();
	private ProfileInstance profileInstanceCache = null;

	public AbstractProfileInstanceImpl() {
		
	}
	
	public Long getAccountID() {
		return this.accountID;
	}
	
	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}
	
	public AccountProfile getAccountProfile() throws DataSetException, DefinitionClassNotAnnotated {
		return getAccountProfile(getAccountID());
	}
	
	public String getAttribute(String key) throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		return getBusinessObject().getAttributeAsString(key);
	}
	
	public Map<String, String> getAttributes() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		Map<String, String> attrs = new HashMap<>();
		// One entry per attribute definition, each value read from the business object, so this
		// loads the business object if it is not set yet.
		for (AttributeDefinition def : getAttributeDefinitions()) {
			attrs.put(def.getId(), getAttribute(def.getId()));
		}
		return attrs;
	}

	/**
	 * Loads from the parameters only when no object is held and at least one parameter exists;
	 * otherwise the held value, possibly null, is returned. Once loaded, the object is kept and
	 * later parameter changes do not reload it.
	 */
	public final T getBusinessObject() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		if (this.businessObject == null && parameters != null && !parameters.isEmpty()) {
			this.businessObject = getBusinessObjectForParameters(parameters);
		}
		return this.businessObject;
	}

	/**
	 * Each parameter key is overwritten with the new object's attribute value, so the stored
	 * parameters describe the object just set; a null object fails on the first key.
	 */
	public void setBusinessObject(T businessObject) {
		this.businessObject = businessObject;
		
		//Update the parameters
		for (String parameterKey : getParameterKeys()) {
			parameters.put(parameterKey, businessObject.getAttributeAsString(parameterKey));
		}
	}
	
	protected IComQuestService getComQuestService() {
		return (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}
	
	public String getConfiguration(String key) throws DefinitionClassNotAnnotated, DataSetException {
		return getConfigurations().get(key);
	}

	public Map<String, String> getConfigurations() throws DefinitionClassNotAnnotated, DataSetException {
		if (confs == null) {
			confs = getConfigurations(getAccountID());
		}
		return confs;
	}
	
	/**
	 * The chosen id must equal the key of one of the email options for the default language; a
	 * blank or unmatched id gives an error result without calling the subclass. For example, a
	 * null id logs "The selected option («null») is not a valid one".
	 */
	public final ProcessedEmails getEmailsAccordingToOptionsForInstance(T instance, String chosenMailOptionID) throws RGPDException, DataSetException {
		Option<String> mailOptionObjectSelected = null;
		ProcessedEmails destinationEmails = new ProcessedEmails();
		
		//Get the selected mail option object
		if (StringUtils.isNotBlank(chosenMailOptionID)) {
			for (Option<String> option : getEmailOptions(DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage())) {
				if (option.getKey().equals(chosenMailOptionID)) {
					mailOptionObjectSelected = option;
					break;
				}
			}
		}
		
		if (mailOptionObjectSelected == null) {
			destinationEmails = new ProcessedEmails().reportErrorToLog("The selected option (" + StringUtils.nvl(chosenMailOptionID, "«null»") + ") is not a valid one. No email sent!");
		}
		else {
			destinationEmails = internalGetEmailsAccordingToOptionsForInstance(instance, chosenMailOptionID);
		}
		
		// Runs for both branches, so an invalid option also gets this second error whenever that
		// result has no mails to send.
		if (!destinationEmails.hasMailsToSend()) {
			destinationEmails.reportErrorToLog("No email available. eMail canceled!");
		}
		
		return destinationEmails;
	}
	
	public String getParameter(String key) {
		return getParameters().get(key);
	}
	
	public Map<String, String> getParameters() {
		return parameters;
	}
	
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Returns null when every value is blank, for example {a="", b=null}; otherwise the parameters
	 * are copied into a TreeMap so keys are written in sorted order and equal maps give the same
	 * string however they were filled.
	 */
	public final String getParametersAsString() {
		boolean hasValues = false;
		for (String value : getParameters().values()) {
			if (StringUtils.isNotBlank(value)) {
				hasValues = true;
				break;
			}
		}
		
		if (hasValues) {
			return CollectionUtils.keyValueMapToString(new TreeMap<String, String>(getParameters()));
		}
		
		return null;
	}

	/**
	 * Builds the same key set as setBusinessObject but into a new sorted map, leaving this
	 * instance's parameters and business object untouched.
	 */
	public Map<String, String> getParametersForBusinessObject(T businessObject) {
		Map<String, String> tmpParameters = new TreeMap<String, String>();
		for (String parameterKey : getParameterKeys()) {
			tmpParameters.put(parameterKey, businessObject.getAttributeAsString(parameterKey));
		}
		return tmpParameters;
	}

	public IIntegratorAccount getParentIntegratorAccount() throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {
		return getParentIntegrator().getAccountInstance(getAccountID());
	}

	/**
	 * The first call writes to the store through updateProfileInstance; later calls return the
	 * cached record without touching the store.
	 */
	public ProfileInstance getProfileInstanceCache() throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException, SQLException, PropertyVetoException, ConfigurationException {
		if (profileInstanceCache == null) {
			updateProfileInstance();
		}
		
		return profileInstanceCache;
	}
	
	/**
	 * The argument must not be null. The user is looked up only when none is held yet and the
	 * record names one, so an existing user is never replaced.
	 */
	public void setProfileInstanceCache(ProfileInstance profileInstanceCache) throws IdentityManagerException {
		if (difUser == null && profileInstanceCache.getUserId() != null) {
			difUser = ((IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class)).getUser(profileInstanceCache.getUserId());
		}
		this.profileInstanceCache = profileInstanceCache;
	}
	
	public IDIFUser getUser() {
		return difUser;
	}
	
	protected abstract ProcessedEmails internalGetEmailsAccordingToOptionsForInstance(T instance, String chosenMailOptionID) throws RGPDException, DataSetException;
	
	public IProfile internalGetInstance() {
		throw new RuntimeException(new ComQuestException("This method must be implemented by the ComQuest engine. This should never happen!"));
	}

	/**
	 * The parameter string may be null when all parameter values are blank; it is passed to
	 * createOrUpdate as is, along with the current user, which may also be null.
	 */
	public ProfileInstance updateProfileInstance() throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException, SQLException, PropertyVetoException, ConfigurationException {
		String parameterList          = getParametersAsString();
		ProfileInstance profileInstance      = createOrUpdate(getAccountProfile(), difUser, parameterList, getInstanceUserBusinessName(), getInstanceUserBusinessData());
		if (difUser == null && profileInstance.getUserId() != null) {
			difUser = ((IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class)).getUser(profileInstance.getUserId());
		}
		profileInstanceCache = profileInstance;
		return profileInstance;
	}
	
}
