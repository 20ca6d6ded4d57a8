/*
 * Pairs a question dependency rule with an error description and keeps display values taken from
 * the rule's question. The constructor computes ids, an escaped HTML title, page title and
 * position, and a hierarchical order key, so a grid can show and sort the errors without walking
 * the rule. The setters overwrite single values and do not touch the rule, so the copies can
 * differ from it afterwards.
 */
package pt.bratevex.comquest.entities.calcfields;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.comquest.model.data.QuestionDependency;

public class RuleErrorDescriptor  {
	
	private String errorDescription;
	private Long id;
	private Long questionID;
	/**
	 * Key from QuestionHierarchicalOrderCalc, for example "002|005|012", for listing errors in
	 * questionnaire order.
	 */
	private String questionOrder;
	private Long questionPagePosition;
	/**
	 * Stored unescaped, unlike questionTitle.
	 */
	private String questionPageTitle;
	/**
	 * Ready-made HTML, not plain text.
	 */
	private String questionTitle;
	private QuestionDependency rule;

	public RuleErrorDescriptor(QuestionDependency rule, String errorDescription) {
		id 					= rule.getId();
		this.rule 			= rule;
		questionID 			= rule.getQuestion().getId();
		// For a sub-question: the parent's title in gray, a line break, four non-breaking spaces,
		// "»»", then the child's title; each title is escaped.
		questionTitle		= rule.getQuestion().getQuestion() == null ? StringEscapeUtils.escapeHtml(rule.getQuestion().getTitle()) : "<span class=\"gray\">" + StringEscapeUtils.escapeHtml(rule.getQuestion().getQuestion().getTitle()) + "</span><br/>&nbsp;&nbsp;&nbsp;&nbsp;\u00BB\u00BB " + StringEscapeUtils.escapeHtml(rule.getQuestion().getTitle());
		questionPageTitle	= rule.getQuestion().getQuestionPage().getTitle();
		questionPagePosition= rule.getQuestion().getQuestionPage().getPosition();
		this.errorDescription = errorDescription;
		// The foreign key path makes the calc read the question from the rule, so the key always
		// describes the rule's own question.
		questionOrder 		= new QuestionHierarchicalOrderCalc(QuestionDependency.FK().question().path()).getValue(rule, null);
	}

	public String getErrorDescription() {
		return errorDescription;
	}
	
	public Long getId() {
		return id;
	}
	
	public Long getQuestionID() {
		return questionID;
	}
	
	public String getQuestionOrder() {
		return questionOrder;
	}

	public Long getQuestionPagePosition() {
		return questionPagePosition;
	}
	
	public String getQuestionPageTitle() {
		return questionPageTitle;
	}
	
	public String getQuestionTitle() {
		return questionTitle;
	}
	
	public QuestionDependency getRule() {
		return rule;
	}
	
	/**
	 * Setters only change the stored copies; the other fields are not recomputed.
	 */
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setQuestionID(Long questionID) {
		this.questionID = questionID;
	}
	
	public void setQuestionOrder(String questionOrder) {
		this.questionOrder = questionOrder;
	}
	
	public void setQuestionPagePosition(Long questionPagePosition) {
		this.questionPagePosition = questionPagePosition;
	}
	
	public void setQuestionPageTitle(String questionPageTitle) {
		this.questionPageTitle = questionPageTitle;
	}
	
	public void setQuestionTitle(String questionTitle) {
		this.questionTitle = questionTitle;
	}
	
	public void setRule(QuestionDependency rule) {
		this.rule = rule;
	}
	
}
