/*
 * Profile for people stored in a target list, with TargetListPerson records as business objects
 * and "id" as the parameter key. A person is either loaded through the IComQuestService dataset
 * obtained from the IoC registry, or assembled from a map of id, name, email, contacts and notes.
 * The person is then attached to the instance that the private getInstance(Long) takes from
 * internalGetInstance and sets up for the account. Unlike the public profile it never binds
 * logged-in users, mail goes to the person's email, and target instances come from the persons
 * target implementation.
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
import pt.bratevex.comquest.business.api.impl.TargetPersonsImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.TargetListPerson;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.config.ConfigurationException;

@ProfileDefinition(
		id = "person",
		description = "Target list Person",
		isPublic = false,
		integratorId = "comquest"		
)

public class ProfileTargetListPerson extends AbstractProfileInstanceImpl<TargetListPerson> {
	
	@Override
	public boolean allowAutoMapToAccount() {
	
		return true;
	}
	
	@Override
	public boolean attemptUserBind(Long accountID, IDIFUser difUser) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException, SQLException, PropertyVetoException {
		
		return false;
	}

	@Override
	public List<AttributeDefinition> getAttributeDefinitions() {
		
		ArrayList<AttributeDefinition> attributeDefinitions = new ArrayList<>();		
		// The five string attributes match the keys that getInstance(Long, Map) copies onto a
		// person.
		attributeDefinitions.add(new AttributeDefinition("id", "id",String.class));
		attributeDefinitions.add(new AttributeDefinition("name", "name",String.class));
		attributeDefinitions.add(new AttributeDefinition("email", "email",String.class));
		attributeDefinitions.add(new AttributeDefinition("contacts", "contacts",String.class));
		attributeDefinitions.add(new AttributeDefinition("notes", "notes",String.class));
		
		return attributeDefinitions;
	}

	@Override
	public TargetListPerson getBusinessObjectForParameters(Map<String, String> parameters) throws DataSetException,
			DefinitionClassNotAnnotated, SQLException, PropertyVetoException {
		
		// Returns null when there is no "id" key or the lookup throws; in the second case a
		// BusinessException carrying the parameters is built and logged at WARN, not thrown.
		if (parameters.containsKey("id")) {
			TargetListPerson targetListPerson;
			try {
				// The id goes to the dataset's get as the raw string from the map.
				targetListPerson = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class)
						.getTargetListPersonDataSet().get(parameters.get("id"));
		    return targetListPerson;
			} catch (Exception e) {
				new BusinessException("Error getting the target list person from the database", e)
			    .addToExceptionContext(parameters).log(LogLevel.WARN);
			}
			
		}

		return null;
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
	
	private IProfileInstance<TargetListPerson> getInstance(Long accountID) {
		
		// internalGetInstance must return a ProfileTargetListPerson or the cast throws; the
		// account ID is set on the returned instance.
		ProfileTargetListPerson instance = (ProfileTargetListPerson) this.internalGetInstance();
		instance.setAccountID(accountID);
		
		return instance;
	}
	
	@Override
	public IProfileInstance<TargetListPerson> getInstance(Long accountID, IDIFUser user) {
		
		// The user argument is ignored, and no person is attached here, only the account.
		return getInstance(accountID);
	}

	@Override
	public IProfileInstance<TargetListPerson> getInstance(Long accountID, Map<String, String> personValues)
			throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException, SQLException,
			PropertyVetoException {

		TargetListPerson person = new TargetListPerson();
		// A map holding only "id", e.g. {id=42}, loads the stored person; if any other key is
		// present, as in {id=42, name=X}, nothing is loaded and a new person gets the parsed id
		// plus the given fields.
		if (personValues.size() == 1 && personValues.containsKey("id")) {
			person = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class).getTargetListPersonDataSet().get(personValues.get("id"));
		} else if(personValues.containsKey("id")){
			// Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
			// leaves this method.
			person.setId(Long.parseLong(personValues.get("id")));
		}
		// In the load case these checks find nothing, because the map's only key is "id";
		// otherwise each present key overwrites that field of the new person.
		if(personValues.containsKey("name")){
			person.setName(personValues.get("name"));
		}
		if(personValues.containsKey("email")){
			person.setEmail(personValues.get("email"));
		}
		if(personValues.containsKey("contacts")){
			person.setContacts(personValues.get("contacts"));
		}
		if(personValues.containsKey("notes")){
			person.setNotes(personValues.get("notes"));
		}

		return getInstance(accountID, person);
	}

	@Override
	public IProfileInstance<TargetListPerson> getInstance(Long accountID, TargetListPerson person) {
		
		IProfileInstance<TargetListPerson> instance = this.getInstance(accountID);
		// The person is set only after the private overload has set the account ID.
		instance.setBusinessObject(person);
		
		return instance;
	}

	@Override
	public String getInstanceUserBusinessData() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException {
		
		return null;
	}

	@Override
	public String getInstanceUserBusinessName() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		TargetListPerson user = getBusinessObject();
		if (user == null) 
		  return null;
		
		// Returns null when no person is attached; otherwise the name as stored, which can itself
		// be null.
		return user.getName();
	}

	@Override
	public List<String> getParameterKeys() {
		
		List<String> keys = new ArrayList<>();
		// "id" is both the public and the private parameter key of this profile.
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
		// Builds a new list on each call, holding the same "id" key as getParameterKeys.
		List<String> keys = new ArrayList<>();
		keys.add("id");

		return keys;
	}

	@Override
	public ITargetInstance<TargetListPerson,  IProfile<TargetListPerson>, IProfileInstance<TargetListPerson>> getTargetInstance(
			Long targetID) throws DefinitionClassNotAnnotated, DataSetException {
		// Passes this profile and the target ID to the persons target implementation, which takes
		// only the profile and instance type parameters.
		return new TargetPersonsImpl<IProfile<TargetListPerson>, IProfileInstance<TargetListPerson>>(this, targetID);
	}

	@Override
	public boolean hasAutoBindToUserCapability() {
		
		return false;
	}

	@Override
	public boolean hasGivenConsentToPersonalEMail(TargetListPerson instance) {
		
		// Reports consent for every person without checking it.
		return true;
	}

	@Override
	public ProcessedEmails internalGetEmailsAccordingToOptionsForInstance( TargetListPerson user, String chosenMailOptionID) throws RGPDException, DataSetException {
		
		// The option ID is ignored; the person's email is always added under "email", the only
		// option that getEmailOptions offers.
		return new ProcessedEmails().addMail("email", user.getEmail());
	}
}
