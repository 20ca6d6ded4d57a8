/*
 * Produces an HTML paragraph describing a dependency. It starts with the decoded text of its
 * "type" attribute from typeDescriptions. When the answer value is not blank, a gray line prefixed
 * with the localized "when" word lists the values, with "|||" separators shown as the localized
 * "or" word.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.Decode;
import pt.bratevex.utils.common.StringUtils;

public class QuestionDependencyTypeFullDesc extends AbstractCalcField {

	/**
	 * Expected to hold the "or" and "when" keys; a missing key is concatenated as the text "null".
	 */
	private Map<String, String> messages;
	private Map<String, String> typeDescriptions = null;

	public QuestionDependencyTypeFullDesc(Map<String, String> typeDescriptions, Map<String, String> messages) {
		this.typeDescriptions = typeDescriptions;
		this.messages = messages;
	}

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		// The type is decoded through the description map before the record is cast, so the map's
		// keys must match the stored type values.
		String value = new Decode("type", typeDescriptions).getValue(record, null);
		QuestionDependency questionDependency = (QuestionDependency) record;

		if (StringUtils.isNotBlank(questionDependency.getAnswerValue())) {
			String answerValues = StringEscapeUtils.escapeHtml(questionDependency.getAnswerValue());

			// Escaping runs first; "|" is not an HTML entity character, so the marker survives.
			// Example: "A|||B" with "or" = "or" becomes "A or B".
			if (answerValues.contains("|||"))
				answerValues = answerValues.replace("|||", " " + this.messages.get("or") + " ");

			value += "<br/><span class='gray'>" + this.messages.get("when") + ": " + answerValues + "</span>";
		}

		return "<p class='wrap'>" + value + "</p>";
	}

}
