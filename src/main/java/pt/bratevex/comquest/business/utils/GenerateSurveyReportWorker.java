/*
 * Renders one survey report for a single target or profile instance, in each output format the
 * report lists, and files each result in the document repository and as a SurveyReportInstance
 * record. internalExecute first builds the template parameters. Then, for each format, it either
 * reuses a document kept in the reuse fields or renders a new one, through Jasper or as a raw
 * spreadsheet of the template's query, and stores it. A result smaller than the configured minimum
 * for its format is not recorded. When the report asks to notify users, a ReportSendMailAction is
 * queued in the bulk mail pool, and that action later sets the record's final state; the reuse
 * fields persist across calls on the same worker and are cleared at the start of each call unless
 * the report is static.
 */
package pt.bratevex.comquest.business.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AbstractTargetBusinessExecutor;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.comquest.config.ComQuestConfiguration;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.comquest.model.data.SurveyReportInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.entities.system.document.RetrieveDocument;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.reporting.IDIFReport;
import pt.bratevex.dif.reporting.impl.jasperreports.DIFReportJasperImpl;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.MailType;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.documents.excel.ExcelDocument;
import pt.bratevex.utils.reporting.ReportExportFormat;

/**
 * Worker object that generates a Report and save it to the repository.
 */
@SuppressWarnings("rawtypes")
public class GenerateSurveyReportWorker
    extends AbstractTargetBusinessExecutor<IBeanAttributes> {

  /**
   * Resolved once when the class loads and shared by all workers; only the id constructor uses it,
   * while internalExecute looks the service up again.
   */
  protected static IComQuestService comQuestService = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

  /**
   * Incremented once at the end of each internalExecute call that completes, however many formats
   * were stored or skipped as too small; a call that throws leaves it unchanged.
   */
  protected Long                    generatedReportInstances = 0L;

  /**
   * To avoid, if possible, generating the same report more than once since they may have the same content.
   */
  protected DocumentRepositoryEntry reportDocumentToReusePDF = null;
  /**
   * Reuse slots for the raw spreadsheet and regular spreadsheet outputs, each holding the last
   * document stored for its format; a non-static report clears them at the start of every call.
   */
  protected DocumentRepositoryEntry reportDocumentToReuseRawXLS = null;
  protected DocumentRepositoryEntry reportDocumentToReuseXLS = null;

  private IDocumentRepositoryManager documentRepository     = DIFIoCRegistry.getRegistry()
      .getImplementation(IDocumentRepositoryManager.class);

  /**
   * Language used to pick the localised link labels in the notification mail.
   */
  private String             language;

  /**
   * Report definition read by every step; its survey must be loaded, since internalExecute reads
   * the survey id from it.
   */
  private SurveyReport       surveyReport                   = null;

  /**
   * Loads the report by id with its survey and the survey's account joined, and its target through
   * a left outer join so a report without a target still loads; the query expects a single match.
   */
  public GenerateSurveyReportWorker(Long surveyReportID, String language) throws DataSetException {
    this(
            (SurveyReport) comQuestService
                .getSurveyReportDataSet()
                .query()
                .equals("id", surveyReportID.toString())
                .addJoin(SurveyReport.FK().survey(), JoinType.NORMAL)
                .addJoin(SurveyReport.FK().survey().account(), JoinType.NORMAL)
                .addJoin(SurveyReport.FK().target(), JoinType.LEFT_OUTER_JOIN)
                .singleValue(), language);
    this.language = language;
  }

  public GenerateSurveyReportWorker(SurveyReport surveyReport, String language) {
    this.surveyReport = surveyReport;
    this.language = language;
  }

  public Long getGeneratedReportInstances() {
    return generatedReportInstances;
  }

  /**
   * Returns true on each normal completion, and failures surface as exceptions. When
   * businessInstance, profileInstance or the generator arguments are null, the steps that depend
   * on them are skipped.
   */
  @Override
  protected boolean internalExecute(
                                    IBeanAttributes businessInstance,
                                    IProfileInstance<IBeanAttributes> profileInstance,
                                    ITargetInstance<IBeanAttributes, IProfile<IBeanAttributes>, IProfileInstance<IBeanAttributes>> surveyInstance,
                                    IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance,
                                    IBeanAttributes profileGeneratorBeanInstance,
                                    TargetGenerator targetGenerator,
                                    List<SurveyInstance> generatedInstances)
      throws Exception {

    DIFLogger.getLogger().debug("Initializing report generation");

    IComQuestService comQuestDB = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

    // Compared against the report's Y/N settings; any other value, including null, counts as no.
    Character yes = new Character('Y');

    Map<String, Object> params = new HashMap<String, Object>();
    // Parameters handed to the report template; template parameters added below replace any of
    // these that share a key.
    params.put("surveyReportID", surveyReport.getId());
    params.put("surveyID", surveyReport.getSurvey().getId().toString());
    // Bean fields are passed as a nested map of strings under a single key.
    if (businessInstance != null) {
      params.put("profileInstance",
          BeanInspector.getObjectFieldsAsMapOfStrings(businessInstance));
    }
    if (profileGeneratorBeanInstance != null) {
      params.put("generatorInstance",
          BeanInspector.getObjectFieldsAsMapOfStrings(profileGeneratorBeanInstance));
    }

    IRegistrationManager registrationManager = (IRegistrationManager) DIFIoCRegistry.getRegistry()
        .getImplementation(IRegistrationManager.class);
    IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry()
        .getImplementation(IDEMManager.class);
    // The institution name is the client name registered for the stage named Home.
    params.put("institutionName", registrationManager.getStageClientName(demManager.getStage("Home")));

    // Parsed by CollectionUtils.stringToKeyValueMap and copied last, so a key such as surveyID
    // given here overrides the value set above.
    if (StringUtils.isNotBlank(surveyReport.getTemplateParameters())) {
      for (Map.Entry<String, String> entry : CollectionUtils
          .stringToKeyValueMap(surveyReport.getTemplateParameters()).entrySet()) {
        params.put(entry.getKey(), entry.getValue());
      }
    }

    DIFLogger.getLogger().debug("Report params: " + params.toString());

    // A non-static report depends on the current instance, so documents cached by an earlier call
    // are dropped; a static report keeps them, and later calls point at the same document instead
    // of rendering again.
    if (!(new Character('Y').equals(surveyReport.getIsStatic()))) {
      this.reportDocumentToReusePDF = null;
      this.reportDocumentToReuseXLS = null;
      this.reportDocumentToReuseRawXLS = null;
    }

    String exportFormats = surveyReport.getOutputFormat();
    // Formats are comma separated and compared exactly, so pdf,xlsraw runs this loop twice; an
    // entry naming none of the three known formats is rendered each time and never cached.
    for (String exportFormat : exportFormats.split(",")) {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      DocumentRepositoryEntry reportDocumentToReuse = null;

      boolean pdf = "pdf".equals(exportFormat);
      boolean xls = "xls".equals(exportFormat);
      boolean rawXLS = "xlsraw".equals(exportFormat);

      // xlsraw is exported with the regular xls settings, but the rawXLS flag keeps it on the
      // query-based path and in its own reuse slot.
      if (rawXLS) {
        exportFormat = "xls";
      }

      /* Get the appropriate previously generated report */
      if (rawXLS) {
        reportDocumentToReuse = reportDocumentToReuseRawXLS;
      }
      else if (xls) {
        reportDocumentToReuse = reportDocumentToReuseXLS;
      }
      else if (pdf) {
        reportDocumentToReuse = reportDocumentToReusePDF;
      }

      if (reportDocumentToReuse == null) {

        IDIFReport report = DIFIoCRegistry.getRegistry().getImplementation(IDIFReport.class);
        report.setExportFormat(ReportExportFormat.getReportExportFormatFromString(exportFormat));
        report.setTemplatePath(surveyReport.getTemplatePath());
        report.setParameters(params);

        // Add result document to application document repository.
        DocumentRepositoryEntry newDocument = new DocumentRepositoryEntry();
        newDocument.setCreatorID("ComQuest");
        newDocument.setCreationDate(new Date());
        newDocument.setName(surveyReport.getTitle());

        String reportNameExpression = StringUtils.nvl(surveyReport.getReportFileExp(), "${reportTitle}");
        Map<String, String> reportFileNameParams = new HashMap<String, String>();
        reportFileNameParams.put("reportTitle", surveyReport.getTitle());

        // Only a non-static report adds per-instance fields for the file name; generator fields
        // are added second, so they win over profile fields with the same key.
        if (!(new Character('Y').equals(surveyReport.getIsStatic()))) {
          if (profileInstance != null) {
            reportFileNameParams.putAll(BeanInspector
                .getObjectFieldsAsMapOfStrings(profileInstance.getBusinessObject()));
          }

          if (profileGeneratorBeanInstance != null) {
            reportFileNameParams.putAll(BeanInspector
                .getObjectFieldsAsMapOfStrings(profileGeneratorBeanInstance));
          }
        }

        // Without a file name expression the file is named after the title. For example, the title
        // Relatório Anual becomes Relatorio Anual after accent removal, then RelatorioAnual once
        // every character other than letters, digits, hyphen and underscore is stripped, and then
        // the format's extension is appended.
        String reportFileName = TemplateUtils.parseTemplateLine(reportNameExpression, reportFileNameParams);
        reportFileName = StringUtils.removeAccents(reportFileName);
        reportFileName = reportFileName.replaceAll("[^\\dA-Za-z0-9\\-\\_]", "");
        reportFileName += report.getExportFormat().getFileExtension();

        newDocument.setFileName(reportFileName);

        // Set the identifier for this report.
        if (profileGeneratorInstance != null && profileGeneratorBeanInstance != null) {
          newDocument.setDescription(profileGeneratorInstance
              .getSurveyInstanceIdentifier(profileGeneratorBeanInstance, null));
        }

        // The mime type is the extension without its first character, for example pdf from .pdf.
        newDocument.setMimeType(report.getExportFormat().getFileExtension().substring(1));
        if (rawXLS) { // Raw XLS
          // The raw path needs the Jasper implementation, because the compiled template's SQL is
          // read from it; any other IDIFReport implementation fails this cast.
          DIFReportJasperImpl jasperReport = (DIFReportJasperImpl) report;
          jasperReport.compileReport();
          String querySQL = jasperReport.getQuerySQL();
          // The template's query runs directly on the ComQuest session with the Oracle dialect,
          // and its rows become the spreadsheet body in place of the laid-out report.
          SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), querySQL, SQLDialect.ORACLE);
          // Maps each column's attribute name to its key; the linked map keeps the data set's
          // column order in the spreadsheet.
          Map<String, String> columnTitles = new LinkedHashMap<>();
          for(Map.Entry<String, AttributeDefinition> attribDef : ds.getAttributesDefinition().entrySet()) {
            columnTitles.put(
                attribDef.getValue().getName(),
                attribDef.getKey());
          }

          ExcelDocument xlsDoc = new ExcelDocument("report");
          xlsDoc.addData(ds.query().asList(), columnTitles);
          newDocument.setBytes(xlsDoc.exportAsOutputStream().toByteArray());
        }
        else { // Regular report
          // Regular formats render into this iteration's fresh buffer, using the ComQuest session
          // factory for the template's queries.
          report.generateReport(ComQuestFactory.SESSION_FACTORY_NAME, outputStream);
          newDocument.setBytes(outputStream.toByteArray());
        }

        // The entry returned by the repository replaces the local one, so later steps read the id
        // and bytes from the stored entry.
        newDocument = this.documentRepository.addDocument(newDocument, Entity.APPLICATION,
            "comquest", true);
        reportDocumentToReuse = newDocument;

        /* If the result was not minimum it doesnt matter since it doesn't require regeneration */
        if (rawXLS) {
          reportDocumentToReuseRawXLS = newDocument;
        }
        else if (xls) {
          reportDocumentToReuseXLS = newDocument;
        }
        else if (pdf) {
          reportDocumentToReusePDF = newDocument;
        }
      }

      /*
       * Check if the minimum size the report must attain is reached else do nothing since we
       * cant use it.
       */
      // Get the requirement for this extension
      Long minimumSize = 0L;
      // Minimums are configured in kilobytes and converted to bytes. With a 10 Kb PDF minimum the
      // threshold is 10240, so an 8000-byte PDF is not recorded; a format with no configured
      // minimum keeps 0 and always passes.
      if (rawXLS && ComQuestConfiguration.getInstance().getMinimumReportSizeToGenerateXLSRAWInKb() != null) {
        minimumSize = ComQuestConfiguration.getInstance().getMinimumReportSizeToGenerateXLSRAWInKb() * 1024L;
      }
      else {
        if (xls && ComQuestConfiguration.getInstance().getMinimumReportSizeToGenerateXLSInKb() != null) {
          minimumSize = ComQuestConfiguration.getInstance().getMinimumReportSizeToGenerateXLSInKb() * 1024L;
        }
        else {
          if (pdf && ComQuestConfiguration.getInstance().getMinimumReportSizeToGeneratePDFInKb() != null) {
            minimumSize = ComQuestConfiguration.getInstance().getMinimumReportSizeToGeneratePDFInKb() * 1024L;
          }
        }
      }

      // A document that is too small is only logged, at debug level; it stays in the repository,
      // and no SurveyReportInstance or mail is produced.
      if (reportDocumentToReuse.getBytes().length < minimumSize) {
        if (DIFLogger.getLogger().isDebugEnabled()) {
          StringBuffer message = new StringBuffer(
              "Report [" + this.surveyReport.getId() + "] " + this.surveyReport.getTitle()
                  + "  was not generated");
          if (profileGeneratorInstance != null && profileGeneratorBeanInstance != null) {
            message.append(" for " + profileGeneratorInstance
                .getSurveyInstanceIdentifier(profileGeneratorBeanInstance, null));
          }
          message.append(". Report size of " + reportDocumentToReuse.getBytes().length
              + " Kb is lesser thn minimum of " + minimumSize + " Kb.");
          DIFLogger.getLogger().debug(message.toString());
        }

      }
      else {

        // Add result document to repository.
        SurveyReportInstance surveyReportInstance = new SurveyReportInstance();
        // The record points at the stored document, which may have been reused from an earlier
        // call, and keeps the requested format, with xlsraw saved as xls.
        surveyReportInstance.setCreationDate(new Date());
        surveyReportInstance.setSurveyReport(surveyReport);
        surveyReportInstance.setDocumentId(reportDocumentToReuse.getId());
        surveyReportInstance.setOutputFormat(exportFormat);

        // Set the identifier for this report.
        if (profileGeneratorInstance != null && profileGeneratorBeanInstance != null) {
          surveyReportInstance.setTitle(profileGeneratorInstance.getSurveyInstanceIdentifier(
              profileGeneratorBeanInstance, null));
        }

        // Save it with the actual state
        if (profileInstance != null) {
          surveyReportInstance.setProfileInstance(profileInstance.getProfileInstanceCache());
        }
        // A report that notifies users starts as PENDING and waits for the mail step; otherwise
        // GENERATED is its final state.
        surveyReportInstance
            .setState(yes.equals(surveyReport.getIsNotifyUsers())
                ? SurveyReportInstanceState.PENDING.getId()
                : SurveyReportInstanceState.GENERATED.getId());

        // The insert result replaces the local object, so the mail action and later updates use
        // the saved record's id.
        surveyReportInstance = (SurveyReportInstance) comQuestDB.getSurveyReportInstanceDataSet().insert(
            surveyReportInstance);

        // Notify users if needed
        if (yes.equals(surveyReport.getIsNotifyUsers()) && profileInstance != null) {
          // The action carries only the record id and sets SENT or FAILED on that record after its
          // send attempt.
          ReportSendMailAction mailAction = new ReportSendMailAction(surveyReportInstance.getId());
          mailAction.setType(MailType.HTML);
          mailAction.setSubject(surveyReport.getTitle());

          Map<String, String> valuesToReplace = new HashMap<String, String>();
          // Links are built from the base URL, and their labels are the reportslist stage's title
          // and download messages in the worker's language.
          String linkToMyReports = "<a href=\"" + HttpUtils.getBaseURL()
              + TagLibUtils.getStageLink("reportslist") + "\">"
              + ((IDEMManager) DIFIoCRegistry.getRegistry()
                  .getImplementation(IDEMManager.class)).getStage("reportslist")
                  .getMessageForLanguage(language, "title") + "</a>";
          valuesToReplace.put("linkToMyReportStage", linkToMyReports);

          if (reportDocumentToReuse != null) {
            // The document id is encrypted into the docHASH parameter of the RetrieveDocument
            // link.
            String linkToMyReportsFile = "<a href=\"" + HttpUtils.getBaseURL()
                + TagLibUtils.getDocLink(RetrieveDocument.class.getSimpleName(), "document",
                    "docHASH=" + RetrieveDocument.getEncrypteDocumentId(reportDocumentToReuse.getId()))
                + "\">" + ((IDEMManager) DIFIoCRegistry.getRegistry()
                    .getImplementation(IDEMManager.class)).getStage("reportslist")
                        .getMessageForLanguage(language, "download")
                + "</a>";
            valuesToReplace.put("linkToMyReportFile", linkToMyReportsFile);
          }

          // The email body template is filled from businessInstance fields plus the link values
          // above.
          mailAction.setBody(
              TemplateUtils.parseTemplateLine(surveyReport.getEmailBody(), businessInstance,
                  valuesToReplace));

          // Without a business instance no recipients can be resolved, so the record stays PENDING
          // and no mail is queued.
          if (businessInstance != null) {
            ProcessedEmails destinationEmails = profileInstance.getEmailsAccordingToOptionsForInstance(
                businessInstance, surveyReport.getEmailField());

            // don't send mails if there are none!
            if (!destinationEmails.hasMailsToSend()) {
              // With no address to send to, the record is marked FAILED and keeps the error log
              // and the processed address string.
              surveyReportInstance.setState(SurveyReportInstanceState.FAILED.getId());
              surveyReportInstance.setFeedback(destinationEmails.getErrorLogAsString("<br/>"));
              surveyReportInstance.setNotificationMailTo(destinationEmails.getEmailsAsString());
              surveyReportInstance = (SurveyReportInstance) comQuestDB.getSurveyReportInstanceDataSet()
                  .update(surveyReportInstance);
            }
            else {
              // The error log is saved even when there are addresses to send to, so problems with
              // some of them stay visible on the record.
              surveyReportInstance.setFeedback(destinationEmails.getErrorLogAsString("<br/>"));
              surveyReportInstance.setNotificationMailTo(destinationEmails.getEmailsAsString());
              surveyReportInstance.setNotificationMailBody(mailAction.getBody());
              surveyReportInstance = (SurveyReportInstance) comQuestDB.getSurveyReportInstanceDataSet()
                  .update(surveyReportInstance);

              // The resolved address string is used as the recipient list.
              mailAction.setAddressTo(destinationEmails.getEmailsAsString());

              // The stored document is attached only when the report enables attachments;
              // otherwise the mail offers only the links.
              if (yes.equals(surveyReport.getIsAttachFile())) {
                List<DocumentRepositoryEntry> attaches = new ArrayList<DocumentRepositoryEntry>();
                attaches.add(reportDocumentToReuse);
                mailAction.setDocumentRepositoryEntries(attaches);
              }
              // The action is queued, not sent here; its outcome updates the record later.
              BulkMailPersistentPool.getPool().addAction(mailAction);
            }
          }
        }
      }
    }

    generatedReportInstances++;

    return true;
  }
}
