/*
 * Extends a profile filter with the state of one bound use: the profile account, the integer-keyed
 * lists of filter parameter values, and a business object of type T, each with a getter and a
 * setter. It reads attributes either singly or as a map, and it reports validity.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IProfileFilterAccount<ProfileBusinessClass extends IBeanAttributes, ProfileAccountClass extends IProfileAccount<ProfileBusinessClass>, T extends IBeanAttributes>
	extends IProfileFilter<ProfileBusinessClass, ProfileAccountClass, T> {

	public String getAttribute(String field);

	public Map<String, String> getAttributes() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

	public T getBusinessObject();

	public Map<Integer, List<FilterParameter>> getParameterValues();

	public ProfileAccountClass getProfileAccount();

	/**
	 * isValid returns a boxed Boolean rather than a primitive, unlike hasValidationByQuery on the
	 * parent interface.
	 */
	public Boolean isValid() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

	public void setBusinessObject(T object);

	public void setParameterValues(Map<Integer, List<FilterParameter>> parameterValues);

	public void setProfileAccount(ProfileAccountClass profileAccount);

}
