/*
 * Declares a list of values tied to a profile filter. It is typed by the filter's business class,
 * the profile's business class and the filter class itself.
 */
package pt.bratevex.comquest.business.api.interfaces;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface ILOVProfileFilter<FilterBusinessClass extends IBeanAttributes, BusinessClass extends IBeanAttributes, ProfileFilterClass extends IProfileFilter<BusinessClass, IProfile<BusinessClass>, FilterBusinessClass>> extends ILOV {

	/**
	 * There are two ways to build an ILOVInstance: from an account-bound filter, or from a profile
	 * instance plus an attribute name and a filter business object.
	 */
	public ILOVInstance getInstance(IProfileFilterAccount<BusinessClass, IProfileInstance<BusinessClass>, FilterBusinessClass> filterInstance) throws IllegalAccessException, InstantiationException;

	public ILOVInstance getInstance(IProfileInstance<BusinessClass> profileInstance, String attributeName, FilterBusinessClass businessObject) throws IllegalAccessException, InstantiationException;

	public ProfileFilterClass getProfileFilter() throws DefinitionClassNotAnnotated, ConfigurationException;

	public String getProfileFilterID() throws DefinitionClassNotAnnotated;

	/**
	 * The held filter instance is typed on IProfileAccount, whereas the getInstance overload above
	 * takes one typed on IProfileInstance.
	 */
	public IProfileFilterAccount<BusinessClass, IProfileAccount<BusinessClass>, FilterBusinessClass> getProfileFilterInstance();

	public void setProfileFilterInstance(IProfileFilterAccount<BusinessClass, IProfileAccount<BusinessClass>, FilterBusinessClass> profileFilterInstance);

}
