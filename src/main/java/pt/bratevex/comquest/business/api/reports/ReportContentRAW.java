/*
 * Report node wrapping ready-made text and tagged RAW_CONTENT.
 */
package pt.bratevex.comquest.business.api.reports;

public class ReportContentRAW implements IReportContentElement {
	private StringBuffer									content;
	
	public ReportContentRAW(StringBuffer content) {
		this.content =  content;
	}
	
	@Override
	public StringBuffer getContent() {
		// Returns the held buffer itself, not a copy, so edits by the caller change this node's
		// content.
		return content;
	}

	@Override
	public ReportContentType getType() {
		return ReportContentType.RAW_CONTENT;
	}
}
