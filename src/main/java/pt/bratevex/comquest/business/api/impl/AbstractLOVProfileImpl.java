/*
 * A list of values tied to a profile. The profile ID is the scopeEntityId of the class's
 * LOVDefinition, and getProfile fetches that profile from CQProfilesManager on each call, casting
 * it unchecked to ProfileClass.
 */
package pt.bratevex.comquest.business.api.impl;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.ILOVProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractLOVProfileImpl<BusinessClass extends IBeanAttributes, ProfileClass extends IProfile<BusinessClass>> extends AbstractLOVImpl implements ILOVProfile<BusinessClass, ProfileClass> {

	/**
	 * Set from outside and kept apart from getProfile, which does not read it.
	 */
	private IProfileInstance<BusinessClass> profileInstance = null;
	
	@Override
	@SuppressWarnings("unchecked")
	public ProfileClass getProfile() throws DefinitionClassNotAnnotated, ConfigurationException {
		return (ProfileClass) CQProfilesManager.getInstance().getProfile(getProfileID());
	}

	/**
	 * Depends on the LOVDefinition lookup, so it throws DefinitionClassNotAnnotated when the class
	 * is not annotated.
	 */
	@Override
	public String getProfileID() throws DefinitionClassNotAnnotated {
		return getLOVDefinition().scopeEntityId();
	}

	@Override
	public IProfileInstance<BusinessClass> getProfileInstance() {
		return profileInstance;
	}

	@Override
	public void setProfileInstance(IProfileInstance<BusinessClass> profileInstance) {
		this.profileInstance = profileInstance;
	}
	
	

}
