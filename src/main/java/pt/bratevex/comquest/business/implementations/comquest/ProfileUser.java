/*
 * Defines the "user" profile, which lets identity-manager users act as a target audience.
 * Parameters keyed by "id" are resolved into a UserBean through the identity manager taken from
 * the IoC registry. Every public getInstance overload goes through the private getInstance(Long),
 * which takes an instance from the inherited internalGetInstance and stamps the account ID on it;
 * some overloads then attach a UserBean as the business object. Email delivery offers one option,
 * "email", whose address is read straight from the bean.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.annotations.ProfileDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.impl.AbstractProfileInstanceImpl;
import pt.bratevex.comquest.business.api.impl.TargetUsersImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * The id "user" becomes the binding id when AbstractComQuestModule.bindProfile registers this
 * class.
 */
@ProfileDefinition(
	description = "User",
	id = "user",
	integratorId = "comquest",
	isPublic = false
)
public class ProfileUser extends AbstractProfileInstanceImpl<UserBean> {

	@Override
	public boolean allowAutoMapToAccount() {
		return true;
	}

	@Override
	public boolean attemptUserBind(Long accountID, IDIFUser difUser) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException, SQLException, PropertyVetoException, ConfigurationException {

		// Builds the parameter string from the user's ID, so a user "jdoe" yields "id=jdoe",
		// matching the single key from getParameterKeys. The method returns true whenever
		// bindToUser does not throw.
		bindToUser(accountID, difUser, CollectionUtils.keyValueStringToMap("id=" + difUser.getID()));

		return true;
	}

	@Override
	public List<AttributeDefinition> getAttributeDefinitions() {

		List<AttributeDefinition> attributeDefinitions = new ArrayList<AttributeDefinition>();

		// These three names match the keys that getInstance(Long, Map) copies into a UserBean.
		attributeDefinitions.add(new AttributeDefinition("id", "User ID", String.class));
		attributeDefinitions.add(new AttributeDefinition("name", "User name", String.class));
		attributeDefinitions.add(new AttributeDefinition("email", "User email", String.class));

		return attributeDefinitions;
	}

	@Override
	public UserBean getBusinessObjectForParameters(Map<String, String> parameters) throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException {

		// Only "id" can resolve a user; a map without it returns null without contacting the
		// identity manager.
		if (parameters.containsKey("id")) {
			try {
				
				// The UserBean(IDIFUser) constructor also fills the group IDs, which are not among
				// the attribute definitions.
				return new UserBean(((IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class)).getUser(parameters.get("id")));
				
			} catch (IdentityManagerException e) {
				
				
				
				// The failure is logged at WARN with the parameters as context and not rethrown.
				// The caller gets null, exactly as when "id" is missing.
				new BusinessException("Error getting the user from the Identity Manager", e).addToExceptionContext(parameters)
				.log(LogLevel.WARN);
				
				return null;
			}

		}
		return null;
	}

	@Override
	public List<AttributeDefinition> getConfigurationDefinitions() {
		// No configurable stuff for now
		return new ArrayList<AttributeDefinition>();
	}

	@Override
	@Deprecated
	public List<String> getEmailAttributes() {
		// Keep this single "email" entry in step with getEmailOptions and
		// internalGetEmailsAccordingToOptionsForInstance, which use the same key.
		List<String> mailFields = new ArrayList<String>();
		mailFields.add("email");
		return mailFields;
	}

	@Override
	public List<Option<String>> getEmailOptions(String language) {

		List<Option<String>> mailOptions = new ArrayList<Option<String>>();

		mailOptions.add(new Option<String>("email", "email"));

		return mailOptions;
	}

	private IProfileInstance<UserBean> getInstance(Long accountID) {
		// The cast assumes internalGetInstance returns a ProfileUser. The account ID is set here
		// so every public overload returns an instance that carries it.
		ProfileUser instance = (ProfileUser) this.internalGetInstance();
		instance.setAccountID(accountID);
		return instance;
	}

	@Override
	public IProfileInstance<UserBean> getInstance(Long accountID, IDIFUser user) {
		// The DIFUser is not used, so the returned instance has no business object attached.
		return getInstance(accountID);
	}

	@Override
	public IProfileInstance<UserBean> getInstance(Long accountID, Map<String, String> userValues) {

		// Absent keys leave the matching field null, so {id=jdoe} gives a bean with only its id
		// set.
		UserBean bean = new UserBean();

		if (userValues.containsKey("id")) {
			bean.setId(userValues.get("id"));
		}
		if (userValues.containsKey("name")) {
			bean.setName(userValues.get("name"));
		}
		if (userValues.containsKey("email")) {
			bean.setEmail(userValues.get("email"));
		}

		return getInstance(accountID, bean);
	}

	@Override
	public IProfileInstance<UserBean> getInstance(Long accountID, UserBean userBean) {
		IProfileInstance<UserBean> instance = getInstance(accountID);
		// The business object is attached after the shared helper has already set the account ID.
		instance.setBusinessObject(userBean);
		return instance;
	}

	@Override
	public String getInstanceUserBusinessData() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException {
		return null;
	}

	@Override
	public String getInstanceUserBusinessName() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {

		UserBean user = getBusinessObject();

		// An instance created without a business object, for example through getInstance(Long,
		// IDIFUser), has no name to report.
		if (user == null) {
			return null;
		}

		return user.getName();
	}

	@Override
	public List<String> getParameterKeys() {

		List<String> keys = new ArrayList<String>();

		// "id" is the only key that getBusinessObjectForParameters understands.
		keys.add("id");

		return keys;
	}

	@Override
	public List<String> getPrimaryKeyAliases(String key) {
		return null;
	}

	@Override
	public String getPrivateEmailConcentID() {
		return null;
	}

	@Override
	public List<String> getPrivateParameterKeys() {

		List<String> keys = new ArrayList<String>();

		// The same "id" key is also declared private.
		keys.add("id");

		return keys;
	}

	@Override
	public ITargetInstance<UserBean, IProfile<UserBean>, IProfileInstance<UserBean>> getTargetInstance(Long targetID) throws DefinitionClassNotAnnotated, DataSetException {

		// Each call creates a new target wrapper around this profile for the given target ID.
		return new TargetUsersImpl<IProfile<UserBean>, IProfileInstance<UserBean>>(this, targetID);
	}

	@Override
	public boolean hasAutoBindToUserCapability() {
		return true;
	}

	@Override
	public boolean hasGivenConsentToPersonalEMail(UserBean instance) {
		// Consent is granted for every bean, so no per-user consent check holds back personal
		// email.
		return true;
	}

	@Override
	public ProcessedEmails internalGetEmailsAccordingToOptionsForInstance(UserBean instance, String chosenMailOptionID) throws RGPDException, DataSetException {
		// The address comes from the bean under the "email" key whichever option ID is passed; a
		// bean with no email still produces an entry.
		return new ProcessedEmails().addMail("email", instance.getEmail());
	}

}
