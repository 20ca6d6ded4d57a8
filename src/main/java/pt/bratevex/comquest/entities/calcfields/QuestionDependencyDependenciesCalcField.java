/*
 * Lists the questions that a QuestionDependency links to through its QuestionDepQuestion entries.
 * For field "dependantQuestionsDescription" it sorts the links by the position of each question's
 * parent, or of the question itself when it has no parent, then by the question's own position. It
 * joins the escaped titles with <br/>. Any other field id yields the question ids, in the
 * collection's order, comma separated.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionDepQuestion;
import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.CollectionUtils;

public class QuestionDependencyDependenciesCalcField extends
		AbstractCalcField {

	public QuestionDependencyDependenciesCalcField() {
	}
	
	public String getOrderByField() {
		return null;
	}
	
	public String getValue(Object record, String fieldID) {
		
		QuestionDependency questionDependency = (QuestionDependency) record;
		List<String> dependantQuestionsList	= new ArrayList<String>();
		// A new ArrayList is sorted, so the dependency's own collection keeps its order.
		List<QuestionDepQuestion> list 		= new ArrayList<QuestionDepQuestion>(questionDependency.getQuestionDepQuestions());
		
		if("dependantQuestionsDescription".equals(fieldID)) {
		
			Collections.sort(list, new Comparator<QuestionDepQuestion>() {
				
				@Override
				public int compare(QuestionDepQuestion questionDepQuestion1, QuestionDepQuestion questionDepQuestion2) {
					
					Question parentQuestion1 = questionDepQuestion1.getQuestion().getQuestion();
					Question parentQuestion2 = questionDepQuestion2.getQuestion().getQuestion();
					
					// Sub-questions are grouped under their parent's position. Example: a child at
					// position 1 under a parent at 2 sorts before a top-level question at 3. Among
					// children of one parent, their own positions decide.
					Long mainPosition1 = parentQuestion1 != null ? parentQuestion1.getPosition() : questionDepQuestion1.getQuestion().getPosition();
					Long mainPosition2 = parentQuestion2 != null ? parentQuestion2.getPosition() : questionDepQuestion2.getQuestion().getPosition();
					
					// Positions must not be null; compareTo on a null Long throws
					// NullPointerException and aborts the sort.
					int result = mainPosition1.compareTo(mainPosition2);
					
					if(result == 0) {
						result = questionDepQuestion1.getQuestion().getPosition().compareTo(questionDepQuestion2.getQuestion().getPosition());
					}
					
					return result;
				}
			}
			
			);
		}
		
		
		for(QuestionDepQuestion questionDepQuestion : list) {
			
			if("dependantQuestionsDescription".equals(fieldID)) {
				// Titles are escaped because they are joined into HTML; the id branch needs no
				// escaping.
				dependantQuestionsList.add(StringEscapeUtils.escapeHtml(questionDepQuestion.getQuestion().getTitle()));	
							
			} else {
				dependantQuestionsList.add(questionDepQuestion.getQuestion().getId().toString());
			}
		}
		
		if("dependantQuestionsDescription".equals(fieldID)) {
			return CollectionUtils.listToSeparatedString(dependantQuestionsList, "<br/>");
			
		} else {
			// The id list is not sorted, so it follows the order of the dependency's collection.
			return CollectionUtils.listToCommaSeparatedString(dependantQuestionsList);
		}
		
		
	}
}
