/* Stand-in for the DIF framework, written from the ComQuest callers: reports handed on to JasperReports (template .jrxml or
 * .jasper, filled on the connection of the named session factory's current session, exported as PDF or XLS). */
package pt.bratevex.dif.reporting.impl.jasperreports;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRQueryChunk;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.reporting.IDIFReport;
import pt.bratevex.utils.reporting.ReportExportFormat;

public class DIFReportJasperImpl implements IDIFReport {

	private ReportExportFormat exportFormat;
	private String templatePath;
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private JasperReport jasperReport;

	public void setExportFormat(ReportExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	public ReportExportFormat getExportFormat() {
		return exportFormat;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
		this.jasperReport = null;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters == null ? new HashMap<String, Object>() : parameters;
	}

	/** Loads the template: a file (a missing .jasper falls back to its .jrxml) or a class path resource. */
	public void compileReport() throws JRException {
		if (templatePath == null)
			throw new JRException("No report template path");
		File file = new File(templatePath);
		if (!file.exists() && templatePath.endsWith(".jasper"))
			file = new File(templatePath.substring(0, templatePath.length() - 7) + ".jrxml");
		boolean source = file.getName().endsWith(".jrxml");
		if (file.exists()) {
			jasperReport = source ? JasperCompileManager.compileReport(file.getPath()) : (JasperReport) JRLoader.loadObject(file);
			parameters.putIfAbsent("SUBREPORT_DIR", file.getAbsoluteFile().getParent() + File.separator);
			return;
		}
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(templatePath.replaceFirst("^/", ""));
		if (in == null)
			throw new JRException("Report template not found: " + templatePath);
		jasperReport = templatePath.endsWith(".jrxml") ? JasperCompileManager.compileReport(in) : (JasperReport) JRLoader.loadObject(in);
	}

	/** The template's query with the parameters put in ($P{x} as SQL literals, $P!{x} as they are). */
	public String getQuerySQL() throws JRException {
		if (jasperReport == null)
			compileReport();
		if (jasperReport.getQuery() == null)
			return null;
		StringBuilder sql = new StringBuilder();
		for (JRQueryChunk chunk : jasperReport.getQuery().getChunks()) {
			Object value = parameters.get(chunk.getText());
			switch (chunk.getType()) {
				case JRQueryChunk.TYPE_TEXT:
					sql.append(chunk.getText());
					break;
				case JRQueryChunk.TYPE_PARAMETER_CLAUSE:
					sql.append(value == null ? "" : value);
					break;
				case JRQueryChunk.TYPE_PARAMETER:
					sql.append(value == null ? "NULL" : value instanceof Number ? value.toString()
							: "'" + value.toString().replace("'", "''") + "'");
					break;
				default:
					throw new JRException("Query clause not supported outside JasperReports: " + chunk.getText());
			}
		}
		return sql.toString();
	}

	@SuppressWarnings("deprecation")
	public void generateReport(String sessionFactoryName, OutputStream out) throws Exception {
		if (jasperReport == null)
			compileReport();
		Map<String, Object> fillParameters = new HashMap<String, Object>(parameters);
		// the current session's connection: the report sees the thread's own changes; it stays open
		JasperPrint print = JasperFillManager.fillReport(jasperReport, fillParameters,
				HibernateUtil.getCurrentSession(sessionFactoryName).connection());

		String extension = exportFormat == null ? ".pdf" : exportFormat.getFileExtension().toLowerCase();
		if (".pdf".equals(extension)) {
			JasperExportManager.exportReportToPdfStream(print, out);
			return;
		}
		if (!".xls".equals(extension))
			throw new JRException("Report export format not supported: " + exportFormat);
		JRXlsExporter exporter = new JRXlsExporter();
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
		exporter.exportReport();
	}
}
