/*
 * Mid-level report node for a question page, taking the page's title and description and
 * collecting item and raw children in insertion order; tagged SECTION.
 */
package pt.bratevex.comquest.business.api.reports;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.model.data.QuestionPage;

public class ReportContentSection implements IReportContentElement {
	private List<IReportContentElement>						childElements;
	private String													description;
	private String													title;
	
	public ReportContentSection(QuestionPage questionPage) {
		this.childElements = new ArrayList<IReportContentElement>();
		this.title =  questionPage.getTitle();
		this.description = questionPage.getDescription()	;
	}

	/**
	 * Only item and raw overloads exist, so a section can't hold another section or a main node.
	 */
	public void addElement(ReportContentElement element) {
		this.childElements.add(element);
	}
	
	public void addElement(ReportContentRAW element) {
		this.childElements.add(element);
	}
	
	@Override
	public StringBuffer getContent() {
		// Has no text of its own; its content is carried by the child nodes.
		return null;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}
	
	@Override
	public ReportContentType getType() {
		return ReportContentType.SECTION;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
