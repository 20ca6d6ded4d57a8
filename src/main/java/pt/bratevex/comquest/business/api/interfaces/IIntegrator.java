/*
 * Declares the contract for an integrator definition. It reports its identifier and description,
 * and exposes configuration attribute definitions and user-access restriction parameters. It maps
 * profile identifiers to profiles, and it yields an account-scoped view through
 * getAccountInstance.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface IIntegrator {

	/**
	 * Returns an IIntegratorAccount, which itself extends this interface. The call may fail on
	 * data access or on an unannotated definition class.
	 */
	IIntegratorAccount getAccountInstance(Long accountID) throws DefinitionClassNotAnnotated, DataSetException;

	List<AttributeDefinition> getConfigurationDefinitions();

	String getDescription() throws DefinitionClassNotAnnotated;

	String getID() throws DefinitionClassNotAnnotated;

	Map<String, IProfile<? extends IBeanAttributes>> getProfiles() throws DefinitionClassNotAnnotated, ConfigurationException;

	ParameterDefintion getRestrictUserAccessParam(String key);

	List<ParameterDefintion> getRestrictUserAccessParams();

}
