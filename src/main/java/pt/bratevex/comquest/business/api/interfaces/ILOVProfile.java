/*
 * Declares a list of values tied to a profile. It names its profile by ID, returns the profile
 * object, and builds an ILOVInstance from a profile instance, which it also holds through a getter
 * and setter pair.
 */
package pt.bratevex.comquest.business.api.interfaces;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface ILOVProfile<BusinessClass extends IBeanAttributes, ProfileClass extends IProfile<BusinessClass>> extends ILOV {

	public ILOVInstance getInstance(IProfileInstance<BusinessClass> profileInstance) throws IllegalAccessException, InstantiationException;

	public ProfileClass getProfile() throws DefinitionClassNotAnnotated, ConfigurationException;

	public String getProfileID() throws DefinitionClassNotAnnotated;

	public IProfileInstance<BusinessClass> getProfileInstance();

	public void setProfileInstance(IProfileInstance<BusinessClass> profileInstance);

}
