/* Stand-in for the DIF framework, written from the ComQuest callers: report output formats. */
package pt.bratevex.utils.reporting;

public enum ReportExportFormat {
	PDF(".pdf"), XLS(".xls");

	private final String fileExtension;

	ReportExportFormat(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/** The format named by its extension without the dot ("pdf", "xls"), in any case. */
	public static ReportExportFormat getReportExportFormatFromString(String format) {
		for (ReportExportFormat value : values())
			if (value.fileExtension.substring(1).equalsIgnoreCase(format))
				return value;
		throw new IllegalArgumentException("Unknown report export format: " + format);
	}

	/** The file extension with its leading dot. */
	public String getFileExtension() {
		return fileExtension;
	}
}
