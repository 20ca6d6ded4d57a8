/*
 * Imports people into a target list from an uploaded CSV or Excel file, running the import as a
 * background server process tracked in the user session. initializeFromSessionOrRequest either
 * returns the worker already stored for the target list or reads the column mapping from request
 * parameters, stores itself under a per-list session key and starts. The executor passed to the
 * superclass then reads every row into string arrays, maps the configured columns onto
 * TargetListPerson records and inserts them one by one, reporting progress and a final summary log
 * line.
 */
package pt.bratevex.comquest.entities.backoffice.workers;

import au.com.bytecode.opencsv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.PersonType;
import pt.bratevex.comquest.model.data.TargetList;
import pt.bratevex.comquest.model.data.TargetListPerson;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessExecutor;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.NumericUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.documents.excel.ExcelDirectDocumentImpl;
import pt.bratevex.utils.documents.excel.IExcelDirectDocument;

public class ImportPersonsFromExternalFileWorker extends GenericServerProcessWorker {

	public static enum FileType {

		CSV, EXCEL_XLS, EXCEL_XLSX
	}
	/**
	 * Prefix of the session key; the target list id is appended, so each target list has at most
	 * one import worker per session.
	 */
	private static final String SESSION_ID = "ImportPersonsFromExternalFileWorker:";

	/**
	 * Returns null when no worker is stored for this target list, letting callers tell "start a
	 * new import" from "resume watching one".
	 */
	public static ImportPersonsFromExternalFileWorker getProcessInSession(IDIFSession session, Long targetListId) {
		String sessionID = SESSION_ID + targetListId;

		return session.getAttribute(sessionID) != null ? (ImportPersonsFromExternalFileWorker) session.getAttribute(sessionID) : null;
	}

	/**
	 * CSV column positions are one-based; the executor subtracts one from each.
	 */
	private Integer columnCSVContacts;
	private Integer columnCSVEmail;
	private Integer columnCSVName;
	private Integer columnCSVNotes;
	/**
	 * Excel columns are letters, and only the first character is read, so "B" maps to index 1.
	 */
	private String columnXLSContacts;
	private String columnXLSEmail;
	private String columnXLSName;
	private String columnXLSNotes;

	private DocumentRepositoryEntry document;

	private FileType fileType;

	private Map<String, String> messages;
	private Long personType;
	/**
	 * One-based line where the Excel data starts.
	 */
	private Integer startingLine;
	private Long targetListId;

	/**
	 * Only the session key, document, messages and target list id are set here; file type, columns
	 * and person type must be set before start() runs the executor.
	 */
	public ImportPersonsFromExternalFileWorker(IDIFSession session, Long targetListId, final DocumentRepositoryEntry document, Map<String, String> messages) {
		super(new IServerProcessExecutor() {

			public void execute(GenericServerProcessWorker workerGeneric, Map<String, Object> params, String language) {
				ImportPersonsFromExternalFileWorker worker = (ImportPersonsFromExternalFileWorker) workerGeneric;
				IComQuestService db = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

				// total starts at 1 and is replaced by the row count once data is read.
				Integer total = 1;
				Integer i = 0;
				int nameColumn, emailColumn, contactsColumn, notesColumn;
				List<String[]> data = null;
				Integer errors = 0;
				Integer importedTotal = 0;
				nameColumn = emailColumn = contactsColumn = notesColumn = 0;

				ByteArrayInputStream byteArrayInputStrem = new ByteArrayInputStream(worker.getDocument().getBytes());

				// XLS and XLSX share this path; the boolean argument tells the Excel reader which
				// format to parse.
				if (worker.getFileType() == FileType.EXCEL_XLS || worker.getFileType() == FileType.EXCEL_XLSX) {
					IExcelDirectDocument excelDocument = new ExcelDirectDocumentImpl(byteArrayInputStrem, worker.getFileType() == FileType.EXCEL_XLS);

					// The user's one-based starting line is shifted by one before being handed to
					// the Excel reader.
					data = excelDocument.getData(0, worker.getStartingLine() - 1, 60000, 0, 100);

					// Column letters ("A", "B", ...) to zero-based indexes
					nameColumn = worker.getColumnXLSName().charAt(0) - 'A';
					emailColumn = worker.getColumnXLSEmail().charAt(0) - 'A';
					contactsColumn = worker.getColumnXLSContacts().charAt(0) - 'A';
					notesColumn = worker.getColumnXLSNotes().charAt(0) - 'A';
				}
				else {
					// CSV rows are read whole; no starting line is applied on this path, so a
					// header row is imported unless it is blank.
					CSVReader reader = new CSVReader(new InputStreamReader(byteArrayInputStrem));
					try {
						data = reader.readAll();
						reader.close();
						nameColumn = worker.getColumnCSVName() - 1;
						emailColumn = worker.getColumnCSVEmail() - 1;
						contactsColumn = worker.getColumnCSVContacts() - 1;
						notesColumn = worker.getColumnCSVNotes() - 1;
					}
					catch (IOException e) {
						// data stays null after this failure, so the import block below is
						// skipped.
						worker.setProcessFailed();
						new BusinessException("Error reading the CSV file to import persons from", e).addToExceptionContext("TargetListId", worker.getTargetListId()).addToExceptionContext("document", worker.getDocument()).log(LogLevel.ERROR);		
					}
				}

				// A null data means the file could not be read, and nothing is inserted.
				if (data != null) {
					total = data.size();

					PersonType personType = null;
					TargetList targetList = null;
					boolean hasFailed = false;
					try {
						// With no person type chosen, the single value from the person type query
						// is used as the default.
						if (worker.getPersonType() == null)
							personType = (PersonType) db.getPersonTypeDataSet().query().singleValue();
						else personType = (PersonType) db.getPersonTypeDataSet().get(worker.getPersonType().toString());
						targetList = (TargetList) db.getTargetListDataSet().get(worker.getTargetListId().toString());
					}
					catch (DataSetException e1) {
						// Without a resolved person type and target list no rows are inserted.
						worker.setProcessFailed();
						hasFailed = true;
					}

					if (!hasFailed) {
						TargetListPerson instance = null;
						// Every record shares the same target list and person type; only the four
						// mapped columns vary per row.
						for (String[] row : data) {
							instance = new TargetListPerson();
							instance.setTargetList(targetList);
							instance.setPersonType(personType);
							instance.setName(getValueOnNull(row, nameColumn));
							instance.setEmail(getValueOnNull(row, emailColumn));
							instance.setContacts(getValueOnNull(row, contactsColumn));
							instance.setNotes(getValueOnNull(row, notesColumn));

							// A fully blank row ends the import
							if (StringUtils.isBlank(instance.getName()) && StringUtils.isBlank(instance.getEmail()) && StringUtils.isBlank(instance.getContacts()) && StringUtils.isBlank(instance.getNotes()))
								break;

							// A failing insert is counted and logged at debug level, and the loop
							// goes on with the next row.
							try {
								db.getTargetListPersonDataSet().insert(instance);
								importedTotal++;
							}
							catch (Exception e) {
								errors++;
								new BusinessException("Error inserting new person in target list", e).addToExceptionContext("TargetListId", worker.getTargetListId()).addToExceptionContext("Person", instance)
										.addToExceptionContext("document", worker.getDocument()).addToExceptionContext("dataToImport", row).log(LogLevel.DEBUG);		
							}

							// i counts rows handled, failed or not, against the total row count.
							// With 10 rows where the fourth is blank, i ends at 3.
							worker.notify("Executing...", i++, total);
						}

						// The summary is a single line such as {total:3,imported:2,errors:1},
						// where total is rows handled, not rows in the file.
						List<String> log = new ArrayList<String>();
						log.add("{total:" + i + ",imported:" + importedTotal + ",errors:" + errors + "}");
						worker.setLogLines(log);
						// Reports completion as i of i, so progress reaches 100% even when a blank
						// row stopped the loop early.
						worker.notify(i, i);
					}
				}
			}

			// Rows shorter than the mapped column yield null instead of an index error, so ragged
			// CSV rows still import.
			public String getValueOnNull(String[] row, int index) {
				if (row.length > index)
					return row[index];
				else return null;
			}
		}, session, SESSION_ID + targetListId, null, false, true);

		// Column mapping and file type are not known yet; they come from
		// initializeFromSessionOrRequest.
		this.messages = messages;
		this.document = document;
		this.targetListId = targetListId;
	}

	/**
	 * Removes this worker from the session by storing null under its key, so the next request for
	 * this list starts a fresh import.
	 */
	public void clearSession() {
		session.addAttribute(SESSION_ID + targetListId, null);
	}

	public Integer getColumnCSVContacts() {
		return columnCSVContacts;
	}

	public Integer getColumnCSVEmail() {
		return columnCSVEmail;
	}

	public Integer getColumnCSVName() {
		return columnCSVName;
	}

	public Integer getColumnCSVNotes() {
		return columnCSVNotes;
	}

	public String getColumnXLSContacts() {
		return columnXLSContacts;
	}

	public String getColumnXLSEmail() {
		return columnXLSEmail;
	}

	public String getColumnXLSName() {
		return columnXLSName;
	}

	public String getColumnXLSNotes() {
		return columnXLSNotes;
	}

	public DocumentRepositoryEntry getDocument() {
		return document;
	}

	public FileType getFileType() {
		return fileType;
	}

	public Map<String, String> getMessages() {
		return messages;
	}

	public Long getPersonType() {
		return personType;
	}

	public Integer getStartingLine() {
		return startingLine;
	}

	public Long getTargetListId() {
		return targetListId;
	}

	/**
	 * Returns the stored worker when one exists for this target list; this instance is then
	 * discarded without reading parameters or starting.
	 */
	public ImportPersonsFromExternalFileWorker initializeFromSessionOrRequest(IDIFContext context) {
		ImportPersonsFromExternalFileWorker workerInSession = getProcessInSession(context.getSession(), targetListId);
		if (workerInSession != null) {
			return workerInSession;
		}
		else {
			// Both the Excel and CSV column parameters are read regardless of file type.
			Map<String, Object> params = context.getRequest().getParameters();
			setStartingLine(NumericUtils.toLong(params.get("startingline")).intValue());
			// Any filetype other than "xls" is treated as CSV, and an "xls" upload is parsed as
			// XLSX only when the document's mime type is exactly "xlsx".
			if (params.get("filetype").toString().equals("xls")) {
				if (getDocument().getMimeType().equals("xlsx")) {
					setFileType(FileType.EXCEL_XLSX);
				}
				else {
					setFileType(FileType.EXCEL_XLS);
				}
			}
			else {
				setFileType(FileType.CSV);
			}
			// persontype may resolve to null, which selects the default person type in the
			// executor.
			setPersonType(NumericUtils.toLong(params.get("persontype")));
			setColumnXLSName(params.get("columnxlsname").toString());
			setColumnXLSEmail(params.get("columnxlsemail").toString());
			setColumnXLSContacts(params.get("columnxlscontacts").toString());
			setColumnXLSNotes(params.get("columnxlsnotes").toString());
			setColumnCSVName(NumericUtils.toLong(params.get("columncsvname")).intValue());
			setColumnCSVEmail(NumericUtils.toLong(params.get("columncsvemail")).intValue());
			setColumnCSVContacts(NumericUtils.toLong(params.get("columncsvcontacts")).intValue());
			setColumnCSVNotes(NumericUtils.toLong(params.get("columncsvnotes")).intValue());

			String sessionID = SESSION_ID + targetListId;

			// The worker is stored before start() so later requests find it through
			// getProcessInSession while it runs.
			context.getSession().addAttribute(sessionID, this);
			this.start();
			return this;
		}
	}

	public void setColumnCSVContacts(Integer columnCSVContacts) {
		this.columnCSVContacts = columnCSVContacts;
	}

	public void setColumnCSVEmail(Integer columnCSVEmail) {
		this.columnCSVEmail = columnCSVEmail;
	}

	public void setColumnCSVName(Integer columnCSVName) {
		this.columnCSVName = columnCSVName;
	}

	public void setColumnCSVNotes(Integer columnCSVNotes) {
		this.columnCSVNotes = columnCSVNotes;
	}

	public void setColumnXLSContacts(String columnXLSContacts) {
		this.columnXLSContacts = columnXLSContacts;
	}

	public void setColumnXLSEmail(String columnXLSEmail) {
		this.columnXLSEmail = columnXLSEmail;
	}

	public void setColumnXLSName(String columnXLSName) {
		this.columnXLSName = columnXLSName;
	}

	public void setColumnXLSNotes(String columnXLSNotes) {
		this.columnXLSNotes = columnXLSNotes;
	}

	public void setDocument(DocumentRepositoryEntry document) {
		this.document = document;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	public void setMessages(Map<String, String> messages) {
		this.messages = messages;
	}

	public void setPersonType(Long personType) {
		this.personType = personType;
	}

	public void setStartingLine(Integer startingLine) {
		this.startingLine = startingLine;
	}

	public void setTargetListId(Long targetListId) {
		this.targetListId = targetListId;
	}
}
