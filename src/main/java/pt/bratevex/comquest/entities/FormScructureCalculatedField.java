/*
 * Grid calculated field for questions that yields either a sort key or an HTML label, chosen by
 * the field ID passed to getValue. The Question is the record itself or, when questionPath is set,
 * the record's attribute at that path. Sub-questions, which have a parent question, get the
 * parent's position in their key and an indented label.
 */
package pt.bratevex.comquest.entities;

import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class FormScructureCalculatedField extends AbstractCalcField {
	
	public static final String DISPLAY_FIELD = "displayField";
	public static final String ORDERBY_FIELD = "orderByField";
	
	private boolean includeParentDescription = false;
	private String questionPath = "";
	
	public FormScructureCalculatedField() {}
	
	public FormScructureCalculatedField(String questionPath, boolean includeParentDescription) {
		this.questionPath = questionPath;
		this.includeParentDescription = includeParentDescription;
	}
	

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		// A blank questionPath, which is the default, means the record itself is the Question.
		Question question = (Question) (StringUtils.isBlank(questionPath) ? record : ((IBeanAttributes)record).getAttribute(questionPath));
		
		boolean hasParentQuestion = question.getQuestion() != null;
		
		if (ORDERBY_FIELD.equals(calcFieldID)) {
			
			StringBuffer stringBuffer = new StringBuffer();
			
			// Page, parent and question positions are left-filled with "0" to width 3 and joined
			// by "|", so text order follows position; for example, page 2, parent 5, question 12
			// gives "002|005|012".
			stringBuffer.append(StringUtils.fillStringLeft(question.getQuestionPage().getPosition().toString(), 3, "0"));
			if (hasParentQuestion) {
				stringBuffer.append("|" + StringUtils.fillStringLeft(question.getQuestion().getPosition().toString(), 3, "0"));	
			}
			stringBuffer.append("|" + StringUtils.fillStringLeft(question.getPosition().toString(), 3, "0"));
			
			return stringBuffer.toString();
			
		} else if (DISPLAY_FIELD.equals(calcFieldID)) {
			
			if (hasParentQuestion) {
				
				StringBuffer stringBuffer = new StringBuffer();
				
				// The parent title appears above the label only when requested at construction.
				if (includeParentDescription) {
					stringBuffer.append("<span class='gray'>"+escapeHTML(question.getQuestion().getTitle())+"</span><br/>");
				}
				
				stringBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;»» "+escapeHTML(question.getTitle()));
				
				return stringBuffer.toString();
			
			} else {
				return escapeHTML(question.getTitle());
			}
			
		}
		// Any other field ID yields null.
		return null;
	}
	
	private static String escapeHTML(String value) {
		if (value == null) {
			return null;
		}
		// Ampersands are replaced first so that the entities added by later replacements are not
		// escaped again; a null value passes through as null.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

}
