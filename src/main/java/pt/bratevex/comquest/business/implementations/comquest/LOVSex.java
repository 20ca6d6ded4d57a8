/*
 * Always-active list of values with keys "m" and "f"; getInstance returns a fresh instance for the
 * account, with labels taken from the translated messages "male" and "female".
 */
package pt.bratevex.comquest.business.implementations.comquest;

import pt.bratevex.comquest.business.api.annotations.LOVDefinition;
import pt.bratevex.comquest.business.api.interfaces.ILOVInstance;
import pt.bratevex.comquest.business.api.objects.LOVScope;

@LOVDefinition(id="sex", description="Sex", scope=LOVScope.MAIN)
public class LOVSex extends AbstractLOVMessageTranslated {

	@Override
	public boolean isActive() {
		
		return true;
	}

	@Override
	public ILOVInstance getInstance(Long accountID) {
		
		return initialize(new LOVSex(), accountID, "m=male,f=female");
	}

}
