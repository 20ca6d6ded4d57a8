/*
 * Top-level report node for a question page, taking the page's title and description and
 * collecting item, raw and section children in insertion order, while getContent returns null
 * because the text lives in the children.
 */
package pt.bratevex.comquest.business.api.reports;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.model.data.QuestionPage;

public class ReportContentMain implements IReportContentElement {
	private List<IReportContentElement>						childElements;
	private String													description;
	private String													title;
	
	public ReportContentMain(QuestionPage questionPage) {
		this.childElements = new ArrayList<IReportContentElement>();
		this.title =  questionPage.getTitle();
		this.description = questionPage.getDescription()	;
	}

	/**
	 * Only item, raw and section overloads exist, so another main node can't be added as a child.
	 */
	public void addElement(ReportContentElement element) {
		this.childElements.add(element);
	}
	
	public void addElement(ReportContentRAW element) {
		this.childElements.add(element);
	}
	
	public void addElement(ReportContentSection element) {
		this.childElements.add(element);
	}
	
	@Override
	public StringBuffer getContent() {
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
		return ReportContentType.MAIN;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
