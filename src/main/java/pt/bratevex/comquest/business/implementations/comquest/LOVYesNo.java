/*
 * Always-active yes/no list of values; getInstance returns a fresh instance for the account that
 * maps keys "y" and "n" to the message keys "yes" and "no", translated per language.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import pt.bratevex.comquest.business.api.annotations.LOVDefinition;
import pt.bratevex.comquest.business.api.interfaces.ILOVInstance;
import pt.bratevex.comquest.business.api.objects.LOVScope;

@LOVDefinition(id="yesno", description="Yes/No answers", scope=LOVScope.MAIN)
public class LOVYesNo extends AbstractLOVMessageTranslated {

	@Override
	public boolean isActive() {
		
		return true;
	}

	@Override
	public ILOVInstance getInstance(Long accountID) {
		
		return initialize(new LOVYesNo(), accountID, "y=yes,n=no");
	}

}
