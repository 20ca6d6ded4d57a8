/*
 * A list of values bound to a profile filter. The filter account instance must be set through
 * setProfileFilterInstance before use, since both the filter ID and the filter looked up in its
 * profile come from it.
 */
package pt.bratevex.comquest.business.api.impl;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.ILOVProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilterAccount;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractLOVProfileFilterImpl<FilterBusinessClass extends IBeanAttributes, BusinessClass extends IBeanAttributes, ProfileFilterClass extends IProfileFilter<BusinessClass, IProfile<BusinessClass>, FilterBusinessClass>> extends AbstractLOVImpl implements ILOVProfileFilter<FilterBusinessClass, BusinessClass, ProfileFilterClass> {

	/**
	 * Null until setProfileFilterInstance is called; getProfileFilter and getProfileFilterID both
	 * dereference it.
	 */
	private IProfileFilterAccount<BusinessClass, IProfileAccount<BusinessClass>, FilterBusinessClass> profileFilterInstance = null;

	/**
	 * Resolves the filter by looking up the instance's ID among its profile's filters, then casts
	 * the result to ProfileFilterClass without a check.
	 */
	@Override
	public ProfileFilterClass getProfileFilter() throws DefinitionClassNotAnnotated, ConfigurationException {
		return (ProfileFilterClass) getProfileFilterInstance().getProfile().getFilters().get(getProfileFilterInstance().getID());
	}

	@Override
	public String getProfileFilterID() throws DefinitionClassNotAnnotated {
		return getProfileFilterInstance().getID();
	}

	@Override
	public IProfileFilterAccount<BusinessClass, IProfileAccount<BusinessClass>, FilterBusinessClass> getProfileFilterInstance() {
		return profileFilterInstance;
	}

	@Override
	public void setProfileFilterInstance(
			IProfileFilterAccount<BusinessClass, IProfileAccount<BusinessClass>, FilterBusinessClass> profileFilterInstance) {
		this.profileFilterInstance = profileFilterInstance;
	}

}
