/*
 * Common contract for report nodes: optional text content plus a type tag.
 */
package pt.bratevex.comquest.business.api.reports;

public interface IReportContentElement {	
	public StringBuffer getContent();
	public ReportContentType getType();
}
