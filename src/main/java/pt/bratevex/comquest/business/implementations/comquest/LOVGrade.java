/*
 * Grade list of values, always active, whose getInstance builds a fresh LOVGrade for the account
 * with keys 6 down to 1, each mapped to a message key that is translated per language.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import pt.bratevex.comquest.business.api.annotations.LOVDefinition;
import pt.bratevex.comquest.business.api.interfaces.ILOVInstance;
import pt.bratevex.comquest.business.api.objects.LOVScope;

@LOVDefinition(id="grade", description="Grades", scope=LOVScope.MAIN)
public class LOVGrade extends AbstractLOVMessageTranslated {

	@Override
	public boolean isActive() {
		
		return true;
	}

	@Override
	public ILOVInstance getInstance(Long accountID) {
		
		return initialize(new LOVGrade(), accountID, "6=excelent,5=veryGood,4=good,3=sat,2=insuf,1=poor");
	}

}
