/* Stand-in for the DIF framework, written from the ComQuest callers: a report built from a template and parameters. */
package pt.bratevex.dif.reporting;

import java.io.OutputStream;
import java.util.Map;

import pt.bratevex.utils.reporting.ReportExportFormat;

public interface IDIFReport {

	void setExportFormat(ReportExportFormat exportFormat);

	ReportExportFormat getExportFormat();

	void setTemplatePath(String templatePath);

	void setParameters(Map<String, Object> parameters);

	/** Fills the template on the database of the named session factory and writes it in the export format. */
	void generateReport(String sessionFactoryName, OutputStream out) throws Exception;
}
