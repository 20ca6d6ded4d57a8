/*
 * Satisfaction list of values, always active, whose getInstance builds a fresh instance for the
 * account with keys 4 down to 1, each pointing at a message key that is translated per language.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import pt.bratevex.comquest.business.api.annotations.LOVDefinition;
import pt.bratevex.comquest.business.api.interfaces.ILOVInstance;
import pt.bratevex.comquest.business.api.objects.LOVScope;

@LOVDefinition(id="satisfaction", description="Satisfaction", scope=LOVScope.MAIN)
public class LOVSatisfaction extends AbstractLOVMessageTranslated {

	@Override
	public boolean isActive() {
		
		return true;
	}

	@Override
	public ILOVInstance getInstance(Long accountID) {
		
		return initialize(new LOVSatisfaction(), accountID, "4=verySat,3=littleSat,2=satisf,1=unSat");
	}

}
