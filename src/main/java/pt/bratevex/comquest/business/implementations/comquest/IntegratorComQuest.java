/*
 * Registers the default integrator under id "comquest", the id both profiles name in their
 * integratorId. It declares no configuration attributes and no user-access restriction parameters.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.api.annotations.IntegratorDefinition;
import pt.bratevex.comquest.business.api.impl.AbstractIntegratorAccountImpl;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;

@IntegratorDefinition(
		id = "comquest", 
		description = "ComQuest default bundle"
)
public class IntegratorComQuest extends AbstractIntegratorAccountImpl {

	@Override
	public List<AttributeDefinition> getConfigurationDefinitions() {
		// Builds a new empty list on each call, so a caller may modify it without changing what
		// later callers receive.
		return new ArrayList<>();
	}

	@Override
	public List<ParameterDefintion> getRestrictUserAccessParams() {
		return new ArrayList<>();
	}

}
