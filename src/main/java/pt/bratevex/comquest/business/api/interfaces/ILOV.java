/*
 * Declares the shared descriptive side of a list of values: its identifier, description, scope and
 * whether it is active. ILOVMain, ILOVInstance, ILOVProfile and ILOVProfileFilter all extend it.
 */
package pt.bratevex.comquest.business.api.interfaces;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.LOVScope;
import pt.bratevex.utils.config.ConfigurationException;

public interface ILOV {

	public String getDescription() throws DefinitionClassNotAnnotated;

	public String getID() throws DefinitionClassNotAnnotated;

	public LOVScope getScope() throws DefinitionClassNotAnnotated;

	public boolean isActive() throws ConfigurationException;
}
