/*
 * Public respondent profile whose business object is a PublicResponderBean holding an email and a
 * name. Every public getInstance overload ends in the private getInstance(Long), which takes the
 * instance from internalGetInstance and sets the account, and the bean is attached afterwards.
 * Email is the single parameter key and the only mail source, and a logged-in user who has an
 * email is bound to the account by it. Target instances come from the public-responder target
 * implementation.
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
import pt.bratevex.comquest.business.api.impl.TargetPublicRespondeImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@ProfileDefinition(
		id = "public",
		description = "Public",
		isPublic = true,
		integratorId = "comquest"		
)

public class ProfilePublic extends AbstractProfileInstanceImpl<PublicResponderBean> {
	
	@Override
	public boolean allowAutoMapToAccount() {
	
		return true;
	}
	
	@Override
	public boolean attemptUserBind(Long accountID, IDIFUser difUser) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		
		if (StringUtils.isNotBlank(difUser.getEmail())) {
			this.bindToUser(accountID, difUser, CollectionUtils.keyValueStringToMap("email=" + difUser.getEmail()));
		}
		
		return true;
	}

	@Override
	public List<AttributeDefinition> getAttributeDefinitions() {
		
		ArrayList<AttributeDefinition> attributeDefinitions = new ArrayList<>();		
		attributeDefinitions.add(new AttributeDefinition("email", "Email", String.class));
		
		return attributeDefinitions;
	}

	@Override
	public PublicResponderBean getBusinessObjectForParameters(
			Map<String, String> parameters) throws DataSetException,
			DefinitionClassNotAnnotated, SQLException, PropertyVetoException {
		
		// Reads only "email" and "name" from the map; other parameters are ignored, and a missing
		// key gives a null field in the bean.
		return new PublicResponderBean(parameters.get("email"), parameters.get("name"));
	}

	@Override
	public List<AttributeDefinition> getConfigurationDefinitions() {
		
		return new ArrayList<>();
	}
	
	@Override
	@Deprecated
	public List<String> getEmailAttributes() {
		
		List<String> mailFields = new ArrayList<>();
		mailFields.add("email");
		
		return mailFields;
	}
	
	@Override
	public List<Option<String>> getEmailOptions(String language) {
		
		List<Option<String>> mailOptions = new ArrayList<>();
		mailOptions.add(new Option<String>("email", "email"));
		
		return mailOptions;
	}
	
	/**
	 * Shared tail of the public overloads: internalGetInstance must return a ProfilePublic or the
	 * cast throws, and the account ID is set on the returned instance.
	 */
	private IProfileInstance<PublicResponderBean> getInstance(Long accountID) {
		
		ProfilePublic instance = (ProfilePublic) this.internalGetInstance();
		instance.setAccountID(accountID);
		
		return instance;
	}
	
	@Override
	public IProfileInstance<PublicResponderBean> getInstance(Long accountID, IDIFUser user) {
		
		// When the user has no name, nvl falls back to the user ID, so the bean's name is then the
		// ID.
		return getInstance(accountID, new PublicResponderBean(user.getEmail(), StringUtils.nvl(user.getName(), user.getID())));
	}

	@Override
	public IProfileInstance<PublicResponderBean> getInstance(Long accountID, Map<String, String> userValues) {
		
		// Uses the same two keys as getBusinessObjectForParameters, so both routes build the bean
		// the same way from the same map.
		PublicResponderBean bean = new PublicResponderBean(userValues.get("email"), userValues.get("name"));
		
		return getInstance(accountID, bean);
	}

	@Override
	public IProfileInstance<PublicResponderBean> getInstance(Long accountID, PublicResponderBean user) {
		
		IProfileInstance<PublicResponderBean> instance = this.getInstance(accountID);
		// The bean is set only after the private overload has set the account ID.
		instance.setBusinessObject(user);
		
		return instance;
	}

	@Override
	public String getInstanceUserBusinessData() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException {
		
		return null;
	}

	@Override
	public String getInstanceUserBusinessName() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		
		PublicResponderBean user = getBusinessObject();
		if (user == null) 
		  return null;
		
		// Returns null when no bean is attached; otherwise the bean's name, or "n/a" when that
		// name is null.
		return StringUtils.nvl(user.getName(), "n/a");
	}

	@Override
	public List<String> getParameterKeys() {
		
		// Email alone is the parameter key, even though getBusinessObjectForParameters also reads
		// "name".
		List<String> keys = new ArrayList<>();
		keys.add("email");
		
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
		
		// Callers get null here, not an empty list.
		return null;
	}

	@Override
	public ITargetInstance<PublicResponderBean, IProfile<PublicResponderBean>, IProfileInstance<PublicResponderBean>> getTargetInstance(
			Long targetID) throws DefinitionClassNotAnnotated, DataSetException {
		
		return new TargetPublicRespondeImpl<PublicResponderBean,  IProfile<PublicResponderBean>, IProfileInstance<PublicResponderBean>>(this, targetID);
	}

	@Override
	public boolean hasAutoBindToUserCapability() {
		
		return true;
	}

	@Override
	public boolean hasGivenConsentToPersonalEMail(PublicResponderBean instance) {
		
		return true;
	}

	@Override
	public ProcessedEmails internalGetEmailsAccordingToOptionsForInstance( PublicResponderBean user, String chosenMailOptionID) throws RGPDException, DataSetException {
		
		// The chosen option ID is ignored; the bean's email is always added under "email", the
		// only option that getEmailOptions offers.
		return new ProcessedEmails().addMail("email", user.getEmail());
	}
}
