/*
 * Represents one instance of a profile, tying a business object of type T and a user to a set of
 * string parameters and attribute values. Methods that read attributes or the business object
 * declare data-set, SQL, bean and configuration exceptions. The cache and update methods also
 * declare identity-manager exceptions. Parameter, user and setter methods declare none, so callers
 * can use them without handling those failures.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IProfileInstance<T extends IBeanAttributes> extends IProfileAccount<T> {

    /**
     * Looks up one attribute value by name as a string; the attribute accessors declare the same
     * exceptions as the business-object getter.
     */
    public String getAttribute(String attributeName) throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

    public Map<String, String> getAttributes() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

    public T getBusinessObject() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

    public String getInstanceUserBusinessData() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

    public String getInstanceUserBusinessName() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

    /**
     * Parameters are plain string pairs, exposed as a single value, as a map or flattened to one
     * string; no checked exceptions are declared.
     */
    public String getParameter(String parameterName);

    public Map<String, String> getParameters();

    public String getParametersAsString();

    /**
     * Declares IdentityManagerException in addition to the attribute exceptions and returns the
     * persisted ProfileInstance model object.
     */
    public ProfileInstance getProfileInstanceCache() throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException, SQLException, PropertyVetoException, ConfigurationException;

    public IDIFUser getUser();

    public void setBusinessObject(T businessObject);

    public void setParameters(Map<String, String> parameters);

    public ProfileInstance updateProfileInstance() throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException, SQLException, PropertyVetoException, ConfigurationException;

}
