/*
 * Report leaf built from one answer, holding the question's title and description and the answer's
 * value as text content, and tagged ITEM.
 */
package pt.bratevex.comquest.business.api.reports;

import pt.bratevex.comquest.model.data.Answer;

public class ReportContentElement implements IReportContentElement {
	private String													content;
	private String													description;
	private String													title;
	
	public ReportContentElement(Answer answer) {
		this.title =  answer.getQuestion().getTitle();
		this.description = answer.getQuestion().getDescription()	;
		this.content = answer.getValue();
	}
	
	@Override
	public StringBuffer getContent() {
		// Wraps the stored string in a fresh buffer on each call, so edits by the caller never
		// reach this node; a null value stays null.
		return content == null ? null : new StringBuffer(content);
	}
	
	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public ReportContentType getType() {
		return ReportContentType.ITEM;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
