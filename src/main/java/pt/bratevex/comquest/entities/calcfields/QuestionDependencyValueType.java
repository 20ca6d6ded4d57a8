/*
 * Classifies a dependency's answer value for display: a blank value gives "any", a value
 * containing the "|||" separator gives "set", and any other value gives "specific". For example,
 * "A|||B" gives "set" and "A" gives "specific".
 */
package pt.bratevex.comquest.entities.calcfields;

import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.StringUtils;

public class QuestionDependencyValueType extends AbstractCalcField {

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		QuestionDependency dep = (QuestionDependency) record;
		
		String value = dep.getAnswerValue();
		
		if(StringUtils.isBlank(value)) {
			return "any";
		} else if (value.contains("|||")) {
			return "set";
		}
		
		return "specific";
	}

}
