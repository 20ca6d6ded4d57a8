/*
 * Builds the HTML shown for a question in a grid. A question without child questions renders as
 * its escaped title alone. Otherwise the title is bold and is followed by the children's escaped
 * titles, sorted by position, one per line and indented by two spaces. When showLink is set, the
 * children sit in a hidden div, and two anchors toggle that div through Ext.get calls, labelled
 * with the localized "seeDetails" and "hideDetails" messages.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.log.LogLevel;

public class QuestionAndChildsDescriptionCalcField extends AbstractCalcField
		implements ICalcField {

	/**
	 * Language for the link labels; only read when showLink is true.
	 */
	private String language;
	/**
	 * When true, the child list is wrapped in a collapsible div with show/hide anchors.
	 */
	private boolean showLink;

	public QuestionAndChildsDescriptionCalcField() {
		// Default form: no toggle links, so no language is needed.
		this(false, null);
	}

	public QuestionAndChildsDescriptionCalcField(boolean showLink,
			String language) {

		this.showLink = showLink;
		this.language = language;
	}

	public String getOrderByField() {
		return "description";
	}

	@SuppressWarnings("unchecked")
	public String getValue(Object record, String calcFieldID) {

		Question question = (Question) record;

		// Null or empty children: plain escaped title, with no bold text and no links.
		if (question.getQuestions() == null
				|| question.getQuestions().isEmpty())
			return StringEscapeUtils.escapeHtml(question.getTitle());

		StringBuffer buffer = new StringBuffer();
		buffer.append("<b>" + StringEscapeUtils.escapeHtml(question.getTitle()) + "</b>");

		if (showLink) {
			// Example: question id 7 gives anchors questionDetails7Show and questionDetails7Hide
			// and a div questionDetails7; clicking Show reveals the div and the Hide anchor and
			// hides itself.
			buffer.append(" (<a id=\"questionDetails" + question.getId()
					+ "Show\" class=\"pointerCursor\" "
					+ "onclick=\"Ext.get('questionDetails" + question.getId()
					+ "').dom.style.display = '';"
					+ "Ext.get('questionDetails" + question.getId()
					+ "Show').dom.style.display = 'none';"
					+ "Ext.get('questionDetails" + question.getId()
					+ "Hide').dom.style.display = '';"
					+ "\">"
					+ ComQuestUtils.getComQuestApplicationMessages(
							language).get("seeDetails") + "</a>");

			// The Hide anchor starts hidden and reverses the Show anchor's three changes; this
			// append also opens the div that the child titles go into.
			buffer.append("<a id=\"questionDetails" + question.getId()
					+ "Hide\" class=\"pointerCursor\" "
					+ "style=\"display: none;\" "
					+ "onclick=\"Ext.get('questionDetails" + question.getId()
					+ "').dom.style.display = 'none';"
					+ "Ext.get('questionDetails" + question.getId()
					+ "Show').dom.style.display = '';"
					+ "Ext.get('questionDetails" + question.getId()
					+ "Hide').dom.style.display = 'none';"
					+ "\">"
					+ ComQuestUtils.getComQuestApplicationMessages(
							language).get("hideDetails")
					+ "</a>)<div id=\"questionDetails" + question.getId()
					+ "\" style=\"display: none\">");
		}

		// create a dataset where the values of the inner questions will appear
		ListDataSet<Question> innerQuestionsDataSet = new ListDataSet<Question>(
				Question.class, "id",
				new ArrayList<Question>(question.getQuestions()));

		// add the child question titles to the description, each title in a new
		// line
		boolean first = true;

		try {
			// The children are copied into a list so that an in-memory dataset keyed by "id" can
			// sort them by "position".
			for (Question childQuestion : innerQuestionsDataSet.query()
					.sortBy("position").asList()) {

				// The flag puts a <br/> between entries but not before the first one.
				if (first)
					first = false;
				else
					buffer.append("<br/>");

				buffer.append("&nbsp;&nbsp;" + StringEscapeUtils.escapeHtml(childQuestion.getTitle()));
			}
		} catch (DataSetException e) {
			// A dataset error is logged; titles appended so far are kept, and the div is still
			// closed below.
			new BusinessException(
					"Error fetching child questions from the database", e)
					.addToExceptionContext("Question", question).log(
							LogLevel.ERROR);
		}

		// Closes the div opened with the Hide anchor, keeping the markup balanced.
		if (showLink)
			buffer.append("</div>");

		return buffer.toString();
	}

}
