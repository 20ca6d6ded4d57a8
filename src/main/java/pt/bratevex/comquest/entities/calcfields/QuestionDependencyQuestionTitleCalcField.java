/*
 * Renders the question a dependency is attached to as "page title | question title", escaped for
 * HTML. When that question is a sub-question, its parent's page is used, and the title becomes
 * "parent » child". The page part and its separator are left out when the page title is blank.
 */
package pt.bratevex.comquest.entities.calcfields;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.StringUtils;

public class QuestionDependencyQuestionTitleCalcField extends AbstractCalcField {

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		QuestionDependency questionDependency 	= (QuestionDependency) record;
		String questionPageDesc					= null;
		String questionDesc						= null;
		
		//Main question
		if(questionDependency.getQuestion().getQuestion() == null) {
			// Top-level question: its own page and title are used.
			questionPageDesc	= questionDependency.getQuestion().getQuestionPage().getTitle();
			questionDesc		= questionDependency.getQuestion().getTitle();
		} else {
			// Example: parent "Age" with child "Other" gives "Age » Other", using the parent's
			// page.
			questionPageDesc	= questionDependency.getQuestion().getQuestion().getQuestionPage().getTitle();
			questionDesc		= questionDependency.getQuestion().getQuestion().getTitle() + " \u00BB " + questionDependency.getQuestion().getTitle();
		}
		
		StringBuffer description	= new StringBuffer();
		
		//Question page
		if(StringUtils.isNotBlank(questionPageDesc)) {
			// Page title and question title are escaped separately, so the " | " separator stays
			// literal.
			description.append(StringEscapeUtils.escapeHtml(questionPageDesc));
			description.append(" | ");
		}
		
		//Question
		description.append(StringEscapeUtils.escapeHtml(questionDesc));
		
		return description.toString();
	}

}
