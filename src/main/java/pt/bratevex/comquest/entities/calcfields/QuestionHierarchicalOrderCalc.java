/*
 * Builds a string key that orders questions the way they appear in a questionnaire. It joins
 * zero-padded positions with "|": page, then the parent question when there is one, then the
 * question itself. The question is read from the record at questionPath, or the record itself is
 * used when the path is blank.
 */
package pt.bratevex.comquest.entities.calcfields;

import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class QuestionHierarchicalOrderCalc extends AbstractCalcField {

	/**
	 * Attribute path to the question; blank means the record is the question.
	 */
	private String questionPath = null;

	public QuestionHierarchicalOrderCalc(String questionPath) {
		this.questionPath = questionPath;
	}

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {

		IBeanAttributes bean = (IBeanAttributes) record;
		// The value at the path, or the record itself, must be a Question, or the cast throws
		// ClassCastException.
		Question question = (Question) (StringUtils.isNotBlank(this.questionPath) ? bean.getAttribute(this.questionPath)
				: bean);

		StringBuffer buffer = new StringBuffer();

		// Example: page 2, parent 5, question 12 gives "002|005|012", and a top-level question 12
		// gives "002|012". Padding to three digits keeps string order equal to numeric order while
		// positions fit in three digits.
		buffer.append(StringUtils.fillStringLeft(question.getQuestionPage().getPosition().toString(), 3, "0"));
		buffer.append("|");

		if (question.getQuestion() != null) {
			buffer.append(StringUtils.fillStringLeft(question.getQuestion().getPosition().toString(), 3, "0"));
			buffer.append("|");
		}

		buffer.append(StringUtils.fillStringLeft(question.getPosition().toString(), 3, "0"));

		return buffer.toString();
	}
}
