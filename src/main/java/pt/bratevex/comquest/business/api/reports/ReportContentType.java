/*
 * Tags returned by getType that tell the four report node kinds apart.
 */
package pt.bratevex.comquest.business.api.reports;

public enum ReportContentType {
		ITEM,
		MAIN,
		RAW_CONTENT,
		SECTION
}
