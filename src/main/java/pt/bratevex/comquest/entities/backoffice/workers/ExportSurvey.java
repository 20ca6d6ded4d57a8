/*
 * Runs once as a background job that exports every response of one survey into a CSV or Excel
 * bundle, reporting progress through a ServerProcessResult. The constructor loads the survey and
 * seeds the progress record. executeEachTime counts the rows to expect, then exportSurveyToZipFile
 * writes a data set and a legend for the questions tied to no generator, plus one more pair for
 * each question generator, and stores the bundle file that getDocument later streams back. The
 * survey, form, profile, generator grouping and ordered questions are loaded lazily into fields
 * and shared by every writer. writeSurveyInstances writes a header row and hands each stored
 * survey instance to SurveyInstancesProcessor, which must emit its cells in the same order as that
 * header.
 */
package pt.bratevex.comquest.entities.backoffice.workers;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jsoup.Jsoup;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.entities.backoffice.beans.ExportSurveyDefinition;
import pt.bratevex.comquest.entities.backoffice.workers.export.CSVSurveyExporterManager;
import pt.bratevex.comquest.entities.backoffice.workers.export.EXCELSurveyExporterManager;
import pt.bratevex.comquest.entities.backoffice.workers.export.ISurveyExporterFormatManager;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionPage;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyGeneratorQuestion;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.jobs.SingleRunJob;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Task in charge of exporting surveys
 *
 */
public class ExportSurvey extends SingleRunJob {

    /**
     * Groups what one export context needs: its generator, the questions mapped to it keyed by
     * question id, and the mapping rows. The entry stored under NO_GENERATOR_ID has a null
     * generator and a null mapping list, and holds the questions mapped to no generator.
     */
    private class SurveyGeneratorDetails {
        public IProfileGenerator<?, ?, ?> profileGenerator;
        public Map<Long, Question>        questionsMap;
        public List<SurveyGeneratorQuestion>       surveyGeneratorQuestions;
        
        public SurveyGeneratorDetails(IProfileGenerator<?, ?, ?> profileGenerator, List<SurveyGeneratorQuestion> surveyGeneratorQuestions, Map<Long, Question> questionsMap) {
            this.profileGenerator = profileGenerator;
            this.surveyGeneratorQuestions = surveyGeneratorQuestions;
            this.questionsMap = questionsMap;
        }
    }
    
    /**
     * Turns each survey instance into one or more data rows, grouping its answers by business key
     * so that a generator export gets one row per generated item. Cells are written in the same
     * order as the header built by writeSurveyInstances, so a column added here must be added
     * there as well.
     */
    private class SurveyInstancesProcessor implements IListProcessor<SurveyInstance> {
        
        /**
         * Filled on first use from the export definition's comma list: index 0 holds the text for
         * true, 1 for false and 2 for no answer.
         */
        private List<String>            booleanRepresentationValues = null;
        private ISurveyExporterFormatManager   exportManager;
        private SurveyGeneratorDetails  generatorEntry;
        private boolean                 isAnonymous = false;
        private IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> mainSurveyGenerator;
        private IProfileAccount                profileAccount;
        private LinkedHashMap<Long, Question>                questionsByID;
        private ServerProcessResult     serverProcessResult;


        public SurveyInstancesProcessor(ISurveyExporterFormatManager exportManager, IProfileAccount profileAccount,
                SortedMap<String, Question> orderedQuestions, ServerProcessResult serverProcessResult,
                SurveyGeneratorDetails generatorEntry, boolean isAnonymous, 
                IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> mainSurveyGenerator) {
            this.exportManager      = exportManager;
            this.profileAccount     = profileAccount;
            this.serverProcessResult= serverProcessResult;
            this.generatorEntry     = generatorEntry;
            this.isAnonymous        = isAnonymous;
            this.mainSurveyGenerator= mainSurveyGenerator;
            
            // Keeps the ordering of orderedQuestions but drops Group and RadioGroup entries, since
            // those get no data column; writeSurveyInstances skips the same two types in its
            // header, which keeps rows and header aligned.
            this.questionsByID  = new LinkedHashMap<>();
            for (Entry<String, Question> entry : orderedQuestions.entrySet()) {
                if (!"Group".equalsIgnoreCase(entry.getValue().getType()) &&
                    !"RadioGroup".equalsIgnoreCase( entry.getValue().getType() ) ) {
                    questionsByID.put(entry.getValue().getId(), entry.getValue());
                }
            }
        }
        
        /**
         * The configured list is split once and padded with empty strings to three items, so a
         * definition "Yes,No" becomes ["Yes", "No", ""] and a null answer exports an empty cell.
         */
        protected String getBooleanValueTextForExport(Boolean answerValue) {
            if (booleanRepresentationValues == null) {
                booleanRepresentationValues =   new ArrayList<>(Arrays.asList(exportManager.getExportDefinition().getCheckAndCheckListBooleanRepresentation().split(",")));
                while (booleanRepresentationValues.size() < 3) {
                    booleanRepresentationValues.add("");
                }
            }
            if (answerValue == null) {
                return booleanRepresentationValues.get(2);
            }
            else {
                if (answerValue) {
                    return booleanRepresentationValues.get(0);
                }
                else {
                    return booleanRepresentationValues.get(1);
                }
            }
        }

        /**
         * Returns a fixed batch size of 200 records for the list processing that drives this
         * processor.
         */
        public Integer getFetchPageSize() {
            return 200;
        }

        /**
         * Returns false, so records reach processRecord as beans, which is why it can cast each
         * one to SurveyInstance.
         */
        public boolean needsToConvertBeansToObjectArray() {
            return false;
        }

        /**
         * Hands each record of a fetched batch to processRecord in list order.
         */
        public void processAllRecords(List<?> records) throws Exception {
            for (Object instance : records) {
                processRecord(instance);
            }
        }
        
        
        /**
         * Builds answerMapBybusinessID, one answer map per row to write, then writes a row for
         * each entry. An instance whose answers all fall outside the current context yields no row
         * and does not advance the progress count.
         */
        public void processRecord(Object record) throws Exception {
            SurveyInstance instance = (SurveyInstance) record;
            Map<String, Map<String, Answer>>    answerMapBybusinessID = new HashMap<>();
            Map<String, String>                 generatedInstanceTitles = new HashMap<>();
            String                              generatorID = null;
            
            // The generator ID used for the generator columns comes from the entry being exported,
            // or from the survey's main generator when exporting the main context; it stays null
            // when neither exists.
            if (generatorEntry != null) {
                generatorID = generatorEntry.profileGenerator.getID();
            }
            else {
                if ( mainSurveyGenerator != null) {
                    generatorID = mainSurveyGenerator.getID();
                }
            }
            
            for (Answer answer : instance.getAnswers()) {
                // In the main context only answers with a blank business key count, and they are
                // all grouped under NO_GENERATOR_ID, so at most one row is written per instance.
                if (generatorEntry == null && StringUtils.isBlank( answer.getBusinessKey() )) {
                    Map<String, Answer> answers = answerMapBybusinessID.get(NO_GENERATOR_ID);
                    if (answers == null) {
                        answers = new HashMap<>();
                        answerMapBybusinessID.put(NO_GENERATOR_ID, answers);
                    }
                    answers.put(answer.getQuestion().getId().toString(), answer);
                }
                else if (generatorEntry != null && answer.getBusinessKey() != null &&
                        answer.getBusinessKey().startsWith(generatorEntry.profileGenerator.getClass().getSimpleName() + "-")) {
                    // Drops the first generatorID.length() + 1 characters of the key, the
                    // generator ID and its separator; what remains identifies the generated item
                    // and keys its row.
                    String generatedInstanceID = answer.getBusinessKey().substring(generatorID.length() + 1);
                    
                    // The first answer seen for an item supplies that item's title; later answers
                    // do not overwrite it.
                    if (! generatedInstanceTitles.containsKey(generatedInstanceID)) {
                        generatedInstanceTitles.put(generatedInstanceID, answer.getBusinessTitle());
                    }
                    
                    Map<String, Answer> answers = answerMapBybusinessID.get(generatedInstanceID);
                    if (answers == null) {
                        answers = new HashMap<>();
                        answerMapBybusinessID.put(generatedInstanceID, answers);
                    }
                    // Answers are keyed by the question id as a string, the same form used for the
                    // lookup when the question cells are written.
                    answers.put(answer.getQuestion().getId().toString(), answer);
                }
            }
            
            for (Entry<String, Map<String, Answer>> entry : answerMapBybusinessID.entrySet()) {
                // The first answer of the group supplies the survey instance, and that instance
                // provides the profile, state and validity for the whole row.
                SurveyInstance surveyInstance = entry.getValue().entrySet().iterator().next().getValue().getSurveyInstance();

                // Survey Instance ID                
                exportManager.addDataCell( instance.getId().toString() );
                
                // Profile ID
                String profileId = StringUtils.isBlank(surveyInstance.getProfileInstance().getParameterList()) ?
                        "" :
                        surveyInstance.getProfileInstance().getParameterList();
                // The profile instance's parameter list is read as comma-separated key=value
                // pairs, so "a=10,b=7" gives a=10 and b=7. One cell is written per profile
                // parameter key, private keys are left out when the survey is anonymous, and a key
                // missing from the list gives a null cell.
                Map<String, String> profileIdValues = CollectionUtils.stringToKeyValueMap(profileId, ",", "=");
                for (String key : getSurveyProfile().getParameterKeys()) {
                    if (!isAnonymous || !getSurveyProfile().getPrivateParameterKeys().contains(key)) {
                        exportManager.addDataCell( profileIdValues.get(key) );
                    }
                }

                // Business key
                String businessKey = StringUtils.nvl( entry.getValue().entrySet().iterator().next().getValue().getBusinessKey(), surveyInstance.getBusinessKey() );
                // The first answer's business key is preferred over the instance's own. Everything
                // up to the first dash is dropped and the rest is read as key:value pairs, so
                // "Gen-course:5,class:A" gives course=5 and class=A. A key with no dash is kept
                // whole, since indexOf returns -1.
                businessKey = StringUtils.isBlank(businessKey) ?
                                  "" :
                                  businessKey.substring(businessKey.indexOf('-') + 1);
                Map<String, String> businessKeyValues = CollectionUtils.stringToKeyValueMap(businessKey, ",", ":");

                // Business name
                if (! isAnonymous) {
                    // The business name column exists only for non-anonymous surveys, matching the
                    // idProfileDesc header.
                    exportManager.addDataCell( surveyInstance.getProfileInstance().getBusinessName() );
                }
                
                // Profile business columns
                if (exportManager.getExportDefinition().getProfileColumns() != null && ! exportManager.getExportDefinition().getProfileColumns().isEmpty()) {
                    // Loads the profile account behind the instance's own account profile and asks
                    // it for the business object matching the instance's parameters, then writes
                    // one cell per configured profile column. For anonymous surveys the
                    // constructor has already cleared these columns, so this block does not run.
                    @SuppressWarnings("unchecked")
                    IProfile<? extends IBeanAttributes>    profile    = ComQuestAPI.getProfile( surveyInstance.getProfileInstance().getAccountProfile().getProfileClassId() );
                    IProfileAccount<? extends IBeanAttributes> profileAccountInstance = profile.getAccountInstance(surveyInstance.getProfileInstance().getAccountProfile().getAccount().getId());
                    IBeanAttributes businessObj =   profileAccountInstance.getBusinessObjectForParameters( CollectionUtils.keyValueStringToMap(surveyInstance.getProfileInstance().getParameterList()) );
                    for (String attrKey : exportManager.getExportDefinition().getProfileColumns()) {
                        exportManager.addDataCell( businessObj.getAttributeAsString(attrKey) );
                    }
                }
                
                // Generator ID and title
                if (generatorEntry == null) {
                    // In the main context the business key values and the instance title come from
                    // the survey's main generator; with no main generator none of these cells are
                    // written, which matches the header.
                    if ( mainSurveyGenerator != null) {
                        for (String key : mainSurveyGenerator.getSurveyInstanceBusinessKeyIDs()) {
                            if (!isAnonymous || !getSurveyProfile().getPrivateParameterKeys().contains(key)) {
                                exportManager.addDataCell( businessKeyValues.get(key) );
                            }
                        }
                        exportManager.addDataCell( parseTextToExport( surveyInstance.getTitle(), exportManager.getExportDefinition().getSanitizeSurveyTextOnExport() ) );
                    }
                }
                else {
                    // In a generator context the key columns follow the entry's generator, and the
                    // title comes from the first answer seen for this item.
                    for (String key : generatorEntry.profileGenerator.getSurveyInstanceBusinessKeyIDs()) {
                        if (!isAnonymous || !getSurveyProfile().getPrivateParameterKeys().contains(key)) {
                            exportManager.addDataCell( businessKeyValues.get(key) );
                        }
                    }
                    exportManager.addDataCell( parseTextToExport( generatedInstanceTitles.get(entry.getKey()), exportManager.getExportDefinition().getSanitizeSurveyTextOnExport() ) );
                }
                
                // Generator business columns
                if (generatorID != null &&
                        exportManager.getExportDefinition().getGeneratorColumns().containsKey(generatorID)) {
                    // The generator instance is built for the survey's profile account with an
                    // empty map and a null third argument, and the stripped business key then
                    // selects the business object. A blank key writes an empty cell for every
                    // configured column, so the row keeps its width.
                    List<String> generatorColumns = exportManager.getExportDefinition().getGeneratorColumns().get(generatorID);
                    IProfileGeneratorAccount<? extends IBeanAttributes, ?, ? extends IBeanAttributes> generatorInscance;
                    if (generatorEntry != null) {
                       generatorInscance = generatorEntry.profileGenerator.getInstance(profileAccount, new HashMap<String, List<IBeanAttributes>>(), null);
                    }
                    else {
                        generatorInscance = mainSurveyGenerator.getInstance(profileAccount, new HashMap<String, List<IBeanAttributes>>(), null);
                    }

                    IBeanAttributes businessObj = null;
                    if (StringUtils.isNotBlank(businessKey)) {
                        businessObj =   generatorInscance.getBusinessObjectFromBusinessKey(businessKey);
                    }
                    for (String attrKey : generatorColumns) {
                        exportManager.addDataCell( businessObj == null ? "" : businessObj.getAttributeAsString(attrKey) );
                    }
                }
                
                // State
                exportManager.addDataCell( SurveyStates.getStateTranslations( DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage() ).get(surveyInstance.getSurveyState().getId().toString()) );

                // Is valid response
                exportManager.addDataCell( surveyInstance.getIsValidResponse().toString() );
                // Question cells follow questionsByID order, after the translated state and the
                // validity text. Each question writes one cell, except a CheckList, which may
                // write one per option. An unanswered question still writes its cells, so the
                // columns stay aligned.
                Map<String, Answer> answers = entry.getValue();
                for (Entry<Long, Question> question : questionsByID.entrySet()) {
                    Answer answer = answers.get(question.getKey().toString());
                    
                    // Unless the CheckList mode is "1", the options come from typeConfig split on
                    // "|||", ignoring any text after "###", and the stored answer is split the
                    // same way. Mode "2" writes the boolean text for each option; any other mode
                    // writes the option text when it was chosen and an empty cell otherwise. With
                    // options "Red###1|||Blue###2" and the answer "Blue", mode "2" writes the
                    // false text then the true text, and the other modes write "" then "Blue".
                    if ("CheckList".equalsIgnoreCase(question.getValue().getType()) && !"1".equals(exportManager.getExportDefinition().getCheckListQuestionExportMode())) {
                        List<String> options = new ArrayList<String>();
                        if (StringUtils.isNotBlank(question.getValue().getTypeConfig())) {
                            options = Arrays.asList(question.getValue().getTypeConfig().split("\\|\\|\\|"));
                        }
                        String answerValues = answer != null && answer.getValue() != null? answer.getValue() : "";                        
                        List<String> answerValueOptions = StringUtils.isNotBlank(answerValues) ? Arrays.asList(answerValues.split("\\|\\|\\|")) : null;
                        for (String checkOption : options) {
                            checkOption = checkOption.split("###")[0];
                            if (exportManager.getExportDefinition().getCheckListQuestionExportMode().equals("2")) {
                                if (answerValueOptions == null) {
                                    exportManager.addDataCell(getBooleanValueTextForExport(null));                                    
                                }
                                else if (! answerValueOptions.contains(checkOption)) {
                                    exportManager.addDataCell(getBooleanValueTextForExport(false));
                                }
                                else {
                                    exportManager.addDataCell(getBooleanValueTextForExport(true));
                                }
                            }else {
                                if(answerValueOptions != null && answerValueOptions.contains(checkOption)) {
                                    exportManager.addDataCell(parseTextToExport( checkOption , exportManager.getExportDefinition().getSanitizeSurveyTextOnExport() ));
                                }else{
                                    exportManager.addDataCell( "" );
                                }
                                
                            }
                        }
                    }
                    else if ("Check".equalsIgnoreCase(question.getValue().getType())) {
                        // new Boolean(String) is true only for "true" in any letter case, so any
                        // other non-blank value exports the false text; a missing or blank answer
                        // exports the third, no-answer text.
                        Boolean valueAsBoolean  = answer != null && ! StringUtils.isBlank(answer.getValue()) ? new Boolean(answer.getValue()) : null;
                        exportManager.addDataCell( getBooleanValueTextForExport( valueAsBoolean ) );
                    }
                    else if( "Radio".equalsIgnoreCase(question.getValue().getType()) &&
                            answer != null &&
                            StringUtils.isNotBlank( answer.getValue() ) && ! "1".equals( exportManager.getExportDefinition().getRadioFieldQuestionExportMode() ) ) {
                        
                        // A non-blank Radio answer is a 1-based option index: with options
                        // "Low###1|||High###2", the answer "2" exports "High". A Radio inside a
                        // RadioGroup takes its options from the group's typeConfig. In mode "1",
                        // or when there is no answer, the value falls through to the last branch.
                        List<String> options;
                        Question parentQuestion = question.getValue().getQuestion();
                        
                        if (parentQuestion != null && "RadioGroup".equalsIgnoreCase(parentQuestion.getType())) {
                            options = Arrays.asList( parentQuestion.getTypeConfig().split("\\|\\|\\|") );
                        }
                        else {
                            options = Arrays.asList( question.getValue().getTypeConfig().split("\\|\\|\\|") );
                        }
                        
                        String answerValue = options.get( Integer.parseInt(answer.getValue()) - 1 );
                        if (StringUtils.isNotBlank( answerValue )) {
                            answerValue = answerValue.split("###")[0];
                        }
                        exportManager.addDataCell(parseTextToExport( answerValue , exportManager.getExportDefinition().getSanitizeSurveyTextOnExport() ));
                    }
                    else {
                        // Every other question type, and CheckList or Radio questions in mode "1",
                        // write the stored value as is (sanitized when configured), or an empty
                        // cell when there is no value.
                        exportManager.addDataCell( answer != null && answer.getValue() != null ?
                                parseTextToExport( answer.getValue(), exportManager.getExportDefinition().getSanitizeSurveyTextOnExport() ):
                                "" );
                    }
                }
                // A row is ended only when cells were written, and each finished row advances the
                // progress count by one.
                if (!exportManager.isCurrentLineBufferEmpty()){
                    exportManager.newLine();
                    serverProcessResult.setCurrentCount(serverProcessResult.getCurrentCount().longValue() + 1);
                }
            }
        }

        @Deprecated
        private String removePrivateAttributes(String businessKey, List<String> privateAttributeIDs, String equalitySymbol) {
            Map<String, String> results = CollectionUtils.keyValueStringToMap(businessKey, ",", equalitySymbol);
            for (String id : privateAttributeIDs) {
                results.remove(id);
            }
            return CollectionUtils.keyValueMapToString(results, ",", equalitySymbol);
        }
    }
    
    /**
     * Marks the context with no generator; it is the key of that context's entry in
     * surveyQuestionProfileGenerators and orderedQuestions, and of the answer group in
     * main-context rows.
     */
    private static final String NO_GENERATOR_ID = "###Main###";
    
    /**
     * With sanitize on, the text is parsed as HTML and only its text is kept: "<b>Yes</b> &amp;
     * no" becomes "Yes & no". Any parse failure yields "". With sanitize off, the value is
     * returned unchanged, null included.
     */
    public static String parseTextToExport(String originalText, boolean sanitize ) {
        String result = originalText;
        if (sanitize) {
            try {
                result = Jsoup.parse(result).text();
            } catch (Exception e) {
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }
    
    /**
     * Resolved from the IoC registry when the job object is created; every dataset query in this
     * job goes through it.
     */
    IComQuestService                                        comQuestDBService   = ((IComQuestService) (DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class)));
    private ExportSurveyDefinition                          exportDefinition;
    /**
     * form, survey, surveyProfile, orderedQuestions and surveyQuestionProfileGenerators start
     * null, are filled by their getters on first use, and are then reused for the rest of the job.
     */
    private Form                                            form                = null;
    private Map<String, String>                             messages;
    private Map<String, SortedMap<String,Question>>         orderedQuestions;
    /**
     * Progress record returned by getResult; it is created in the constructor and updated by
     * executeEachTime and by the row processor.
     */
    private ServerProcessResult                             result;
    private Survey                                          survey              = null;
    private Long                                            surveyID;
    private IProfileAccount<? extends IBeanAttributes>      surveyProfile;
    private Map<String, SurveyGeneratorDetails>             surveyQuestionProfileGenerators;
    /**
     * Set only after a successful export; getDocument streams from it.
     */
    private File                                            zipFile             = null;

    /**
     * Calls getSurvey during construction, so the survey is already cached when the job runs.
     */
    public ExportSurvey( IDIFSession session, Long surveyID, Map<String, String> messages, ExportSurveyDefinition exportDefinition ) throws DataSetException {
        super(session, true);
        this.surveyID         = surveyID;
        this.messages         = messages;
        this.exportDefinition = exportDefinition;
        
        /* If the the survey is anonymous, profile columns can't be exported. */
        if (    new Character('Y').equals( getSurvey().getIsAnonymous() ) && 
                this.exportDefinition.getProfileColumns() != null && ! this.exportDefinition.getProfileColumns().isEmpty() ) {
            // For anonymous surveys the profile columns are removed from the definition itself, so
            // the header, the rows and the legend all skip them; a warning is logged instead of
            // failing.
            this.exportDefinition.setProfileColumns(null);
            
            new BusinessException("Cannot export profile columns for anonymous surveys!")
                .addToExceptionContext("Survey", getSurvey())
                .addToExceptionContext("Session", session)
                .log(LogLevel.WARN);
        }
        
        // Progress starts at 0 of 1 with the starting message until executeEachTime counts the
        // real total.
        result = new ServerProcessResult();
        result.setHasStarted( true );
        result.setCurrentActionDescription( messages.get("startingExport") );
        result.setTotalCount( 1 );
        result.setCurrentCount( 0 );
        
        // The survey id travels with the progress record in its properties.
        result.getProps().put("surveyID", surveyID.toString());
    }

    /**
     * Runs the whole export in one pass. Order matters: getOrderedQuestions(null) builds the
     * generator grouping that both the count and the export reuse, the total is set before any row
     * advances the count, and zipFile is assigned only once the bundle exists.
     */
    @Override
    protected boolean executeEachTime() throws Exception {

        try {            
            // Base name handed to the export manager, for example "Survey-42" for survey 42.
            String fileName =   "Survey-" + getSurveyID().toString();
            
            // The main data set and its legend are written only when at least one question is
            // mapped to no generator.
            boolean hasMainQuestions    = ! getOrderedQuestions(null).isEmpty();
            Long totalToExport          =   getTotalSurveysToExport( hasMainQuestions );
            result.setTotalCount( totalToExport.intValue() );
            result.setCurrentActionDescription( messages.get("exporting") );
            
            File zipFile = exportSurveyToZipFile( fileName, hasMainQuestions );
            
            result.setCurrentCount( result.getTotalCount() );
            result.setCurrentActionDescription( messages.get("creatingZip") );
            
            this.zipFile =  zipFile;
            
            result.setHasEnded( true);
            result.setCurrentCount( result.getTotalCount() );
            result.setCurrentActionDescription( messages.get("exportFinished") );
            
        }
        catch (Exception e) {
            // Any failure marks the result as failed and appends the exception message after an
            // HTML line break; the job still returns true, and zipFile keeps its earlier value.
            e.printStackTrace();
            result.setHasFailed( true );
            result.setCurrentActionDescription( messages.get("exportFailedWithError") + "<br/>" + e.getMessage() );
        }
        
        return true;
    }
    
    /**
     * Uses the Excel manager for XLS output and the CSV manager for every other type, both given
     * the base file name and the definition. The main context is written first, then each
     * generator context whose generator was resolved, each as a data set followed by its legend.
     * Finally the manager bundles everything into one file.
     */
    public File exportSurveyToZipFile( String fileName, boolean hasMainQuestions ) throws IOException, DataSetException, MissingContextException, RuleGroupException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, ConfigurationException {
        File zipFile                                =   null;
        ISurveyExporterFormatManager   exportManager=   null;
        
        if (exportDefinition.getExportOutputType() == ExportSurveyDefinition.ExportOutputTypes.XLS) {
            exportManager   =   new EXCELSurveyExporterManager( fileName, exportDefinition );
        }
        else {
            exportManager   =   new CSVSurveyExporterManager( fileName, exportDefinition );
        }
        
        if (hasMainQuestions) {                
            writeSurveyInstances(null, exportManager);
            writeLegend(null, exportManager);
        }
        
        // Entries with a null generator are skipped; this covers the NO_GENERATOR_ID entry, which
        // was already written above.
        for (SurveyGeneratorDetails generatorEntry : getSurveyQuestionProfileGenerators().values()) {
            if (generatorEntry.profileGenerator != null) {
                writeSurveyInstances( generatorEntry, exportManager);
                writeLegend(generatorEntry, exportManager);
            }
        }
        
        zipFile =   exportManager.getBundleFile();
        
        return zipFile;
    }
    
    /**
     * Names the download after the survey id, using "xls" as both extension and content subtype
     * for XLS output and "zip" otherwise; survey 42 exported as CSV gives "Survey-42.zip" with
     * "application/zip". The stream is opened on zipFile, so this must be called only after a
     * finished export.
     */
    public IDocumentResponse getDocument() throws FileNotFoundException {
        String                          format  =   exportDefinition.getExportOutputType() == ExportSurveyDefinition.ExportOutputTypes.XLS ? "xls" : "zip";
        DocumentResponseGenericImpl     response = new DocumentResponseGenericImpl("Survey-" + surveyID + "." + format, "application/" + format);
        response.setData(new FileInputStream(zipFile));
        return response;
    }
    
    /**
     * Loads the survey's form once through ComQuestRules, passing the form id and the survey id as
     * strings.
     */
    public Form getForm() throws MissingContextException, DataSetException, RuleGroupException {
        if (form == null) {
            form = ComQuestRules.getInstance().getForm( getSurvey().getForm().getId().toString(), StringUtils.toStringOrNull(surveyID) );
        }
        return form;
    }
    
    

    /**
     * Returns the questions of one context keyed by page and position, cached per generator ID; a
     * null argument means the main context.
     */
    public SortedMap<String, Question> getOrderedQuestions( SurveyGeneratorDetails generatorEntryParam ) throws MissingContextException, DataSetException, RuleGroupException, DefinitionClassNotAnnotated, ConfigurationException {
        
        SurveyGeneratorDetails generatorEntry = generatorEntryParam == null ? getSurveyQuestionProfileGenerators().get(NO_GENERATOR_ID) : generatorEntryParam;
        String                 generatorID    = generatorEntry.profileGenerator == null ? NO_GENERATOR_ID : generatorEntry.profileGenerator.getID();
        
        if (orderedQuestions == null) {
            orderedQuestions = new HashMap<String, SortedMap<String,Question>>();
        }
        
        // Top-level questions get keys "page" + page + "#" + position, and questions inside a
        // group add "." + inner position. The TreeMap compares these keys as strings, so "page1#3"
        // comes before "page1#3.1", which comes before "page1#4", keeping each group directly
        // ahead of its inner questions.
        if (! orderedQuestions.containsKey(generatorID)) {
            TreeMap<String, Question> orderedQuestionsForGenerator = new TreeMap<>();
            
            int pagePosition = 0;
            int questionPosition = 0;
            int innerQuestionPosition = 0;
            // Pages are numbered in the order the form returns them, and each page's questions are
            // sorted by position. Inner questions are reached only through their parent, so the
            // outer loop acts only on top-level ones.
            for (QuestionPage page : getForm().getQuestionPages()) {
                pagePosition++;
                questionPosition = 0;
                IDataSet<Question> pageQuestionsDS = new ListDataSet<>(Question.class, "id", new ArrayList<>(page.getQuestions()));
                for (Question question : pageQuestionsDS.query().sortBy("position").asList()) {
                    if (question.getQuestion() == null) {
                        questionPosition++;
                        innerQuestionPosition = 0;
                        boolean hasInnerQuestions = question.getQuestions() != null && !question.getQuestions().isEmpty(); 
                        
                        // A question without inner questions is kept only if this context maps it.
                        if (! hasInnerQuestions) {
                            if (generatorEntry.questionsMap.containsKey(question.getId())) {
                                orderedQuestionsForGenerator.put("page" + pagePosition + "#" + questionPosition, question);
                            }
                        }
                        else {
                            // A group is added once, the first time the group or one of its inner
                            // questions belongs to the context; when the group itself is mapped,
                            // every inner question is kept. Inner positions count every inner
                            // question, kept or not, so the numbering follows the form.
                            boolean hasParentBeenAdded = false;
                            IDataSet<Question> innerQuestionsDS = new ListDataSet<>(Question.class, "id", new ArrayList<>(question.getQuestions()));
                            for (Question innerQuestion : innerQuestionsDS.query().sortBy("position").asList()) {
                                innerQuestionPosition++;
                                if (generatorEntry.questionsMap.containsKey(question.getId()) || generatorEntry.questionsMap.containsKey(innerQuestion.getId())) {
                                    if (!hasParentBeenAdded) {
                                        orderedQuestionsForGenerator.put("page" + pagePosition + "#" + questionPosition, question);
                                        hasParentBeenAdded = true;
                                    }
                                    orderedQuestionsForGenerator.put("page" + pagePosition + "#" + questionPosition + "." + innerQuestionPosition, innerQuestion);
                                }
                            }
                        }
                    }
                }
            }
            orderedQuestions.put(generatorID, orderedQuestionsForGenerator);
        }
        
        return orderedQuestions.get(generatorID);
    }
    
    public ServerProcessResult getResult() {
        return result;
    }

    /**
     * Loads the survey by id once, joining its group, target, target account profile and target
     * generators, and caches the single result.
     */
    public Survey getSurvey() throws DataSetException {
        if (survey == null) {
            Query<Survey>    query   = comQuestDBService.getSurveyDataSet().query();
            query.equals( "id", surveyID.toString() );
            query.addJoin( Survey.FK().surveyGroup(), JoinType.NORMAL );
            query.addJoin( Survey.FK().target(), JoinType.NORMAL );
            query.addJoin( Survey.FK().target().accountProfile(), JoinType.NORMAL );
            query.addJoin( Survey.FK().target().targetGenerators(), JoinType.LEFT_OUTER_JOIN, true );
            survey = query.singleValue();
        }
        return survey;
    }

    public Long getSurveyID() {
        return surveyID;
    }

    /**
     * Resolves the profile class of the survey target's account profile, takes its account
     * instance for the survey's account, and caches it for the job.
     */
    IProfileAccount<? extends IBeanAttributes> getSurveyProfile() throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {
        if (surveyProfile == null) {
            surveyProfile = ComQuestAPI.getProfile(getSurvey().getTarget().getAccountProfile().getProfileClassId()).getAccountInstance(getSurvey().getAccount().getId());
        }
        return surveyProfile;
    }
    
    /**
     * Groups the survey's question-to-generator mappings by generator class id, resolving each
     * class id through the survey profile's generators. Every form question that is not mapped,
     * and whose parent group is not mapped, then goes to the NO_GENERATOR_ID entry; that entry is
     * created even when it ends up empty.
     */
    private Map<String, SurveyGeneratorDetails> getSurveyQuestionProfileGenerators() throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {
        
        if (surveyQuestionProfileGenerators == null) {
            surveyQuestionProfileGenerators = new HashMap<>();
            List<Object> mappedQuestionIDs = new ArrayList<>();
            
            Query<SurveyGeneratorQuestion> surveyQuestionGeneratorsQuery = comQuestDBService.getSurveyGeneratorQuestionDataSet().query()
                                                                      .equals(SurveyGeneratorQuestion.FK().survey().ID(), surveyID.toString())
                                                                      .addJoin(SurveyGeneratorQuestion.FK().targetGenerator(), JoinType.NORMAL);

            for (SurveyGeneratorQuestion generatorQuestion : surveyQuestionGeneratorsQuery.asList()) {
                String                              generatorID =  generatorQuestion.getTargetGenerator().getGeneratorClassId();
                SurveyGeneratorDetails              genDetails  =   surveyQuestionProfileGenerators.get( generatorID );
                
                if (genDetails == null) {
                    // A class id missing from the profile's generators yields a null generator,
                    // and exportSurveyToZipFile and getTotalSurveysToExport then skip that entry.
                    IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> generator = 
                            (IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes>) ((IProfileAccount) getSurveyProfile()).getGenerators().get(generatorQuestion.getTargetGenerator().getGeneratorClassId());
                    genDetails  =   new SurveyGeneratorDetails(generator , new ArrayList<>(), new HashMap<Long, Question>());
                    surveyQuestionProfileGenerators.put(generatorID, genDetails);
                }
                genDetails.surveyGeneratorQuestions.add(generatorQuestion);
                genDetails.questionsMap.put(generatorQuestion.getQuestion().getId(), generatorQuestion.getQuestion());
                mappedQuestionIDs.add(generatorQuestion.getQuestion().getId());
            }
            
            /* Add the non mapped questions to the NO_GENERATOR_ID context */
            Query<Question>       queryNotGeneratorMappedQuestions = comQuestDBService.getQuestionDataSet().query();
            queryNotGeneratorMappedQuestions.equals( Question.FK().questionPage().form().ID(), getSurvey().getForm().getId().toString() );
            queryNotGeneratorMappedQuestions.addJoin( Question.FK().question(), JoinType.LEFT_OUTER_JOIN );
            
            // notIn is applied only when something is mapped, so a survey with no mappings puts
            // every form question in the main context.
            if (! mappedQuestionIDs.isEmpty()) {
                queryNotGeneratorMappedQuestions.notIn("id", mappedQuestionIDs);
            }
            
            SurveyGeneratorDetails genDetails  =   surveyQuestionProfileGenerators.get( NO_GENERATOR_ID );
            if (genDetails == null) {
                genDetails  =   new SurveyGeneratorDetails(null , null, new HashMap<Long, Question>());
                surveyQuestionProfileGenerators.put(NO_GENERATOR_ID, genDetails);
            }
            for (Question question : queryNotGeneratorMappedQuestions.asList()) {
                // Inner questions of a mapped group are left out of the main context, since
                // getOrderedQuestions already includes them with their group in that generator's
                // context.
                if (mappedQuestionIDs.isEmpty() || question.getQuestion() == null || ! mappedQuestionIDs.contains(question.getQuestion().getId())) {
                    genDetails.questionsMap.put(question.getId(), question);
                }
            }

        }
        
        return surveyQuestionProfileGenerators;
    }

    /**
     * Sums the rows the export expects: all survey instances when the main context has questions,
     * plus, for each resolved generator, the number of distinct answer business keys that start
     * with the generator's simple class name and a dash. For example, 40 instances and two
     * generators with 3 and 5 keys give 48.
     */
    private Long getTotalSurveysToExport( boolean hasMainQuestions ) throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {
        Long       totalSurveyInstances    = 0l;
        
        if (hasMainQuestions) {
            totalSurveyInstances  +=   comQuestDBService.getSurveyInstanceDataSet().query().equals(SurveyInstance.FK().survey().ID(), surveyID.toString()).count();
        }
        
        for (Entry<String, SurveyGeneratorDetails> generatorEntry : getSurveyQuestionProfileGenerators().entrySet()) {
            if (generatorEntry.getValue().profileGenerator != null) {
                Query<Answer>    query   =   comQuestDBService.getAnswerDataSet().query()
                                                               .equals(Answer.FK().surveyInstance().survey().ID(), surveyID.toString())
                                                               .like("businessKey", generatorEntry.getValue().profileGenerator.getClass().getSimpleName() + "-%");
                query.setDistinct( true );
                query.addField( "businessKey" );
                
                totalSurveyInstances  +=   query.count();
            }
        }
        
        return totalSurveyInstances;
    }

    /**
     * Writes the legend data set for one context, named "_Main-legend" or "-" + generator ID +
     * "-legend". It describes the profile and generator business columns, adds the fixed State and
     * Valid rows, then lists every ordered question under its page heading.
     */
    private void writeLegend( SurveyGeneratorDetails generatorEntry, ISurveyExporterFormatManager exportManager ) throws FileNotFoundException, DefinitionClassNotAnnotated, IOException, MissingContextException, DataSetException, RuleGroupException, SQLException, PropertyVetoException, ConfigurationException {

        IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> mainSurveyGenerator = null;
        // The main survey generator is the first target generator whose purpose is 'S', and it
        // stays null if none has that purpose; writeSurveyInstances finds it the same way.
        for (TargetGenerator targetGenerator : getSurvey().getTarget().getTargetGenerators()) {
            if (new Character('S').equals( targetGenerator.getGeneratorPurpose() )) {
                mainSurveyGenerator = (IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes>) getSurveyProfile().getGenerators().get(targetGenerator.getGeneratorClassId());
                break;
            }
        }
        
        exportManager.startNewDataSet( (generatorEntry == null ? "_Main": "-" + generatorEntry.profileGenerator.getID()) + "-legend" );
        
        /* Profile columns legend */
        if (exportManager.getExportDefinition().getProfileColumns() != null && ! exportManager.getExportDefinition().getProfileColumns().isEmpty()) {
            // Each profile column gets a row with its key and description. The description comes
            // from the profile's attribute definition or, when none matches, from a map keyed by
            // each definition's original id (or its id when that is null), built once on first
            // need. A key found in neither writes a null description.
            exportManager.addDataCell("[Profile Business Columns]");
            exportManager.newLine();
            exportManager.newLine();
            
            Map<String, String>     backupDescriptions = null;
            
            for (String attrKey : exportManager.getExportDefinition().getProfileColumns()) {
                exportManager.addDataCell(attrKey);
                
                AttributeDefinition attribute   =   getSurveyProfile().getAttributeDefinition( attrKey );
                String              description;
                if (attribute == null) {
                    if (backupDescriptions == null) {
                        backupDescriptions = new HashMap<String, String>();
                        for (AttributeDefinition currentAttr : getSurveyProfile().getAttributeDefinitions()) {
                            backupDescriptions.put(
                                    StringUtils.nvl( currentAttr.getOriginalID(), currentAttr.getId() ), 
                                    currentAttr.getDescription()
                            );
                        }
                    }
                    description =   backupDescriptions.get(attrKey);
                }
                else {
                    description =   attribute.getDescription();
                }
                exportManager.addDataCell(description);
                exportManager.newLine();
            }
            
            exportManager.newLine();
        }
        
        // Generator columns are described for the entry being written, or for the main generator
        // in the main context, and only when the definition lists columns for that generator ID.
        if (generatorEntry != null || mainSurveyGenerator != null) {
            /* Generator columns legend */
            String      generatorID             =   null;
            String      generatorDescription    =   null;

            if (generatorEntry != null) {
                generatorID          =   generatorEntry.profileGenerator.getID();
                generatorDescription =   generatorEntry.profileGenerator.getDescription();
            }
            else if (mainSurveyGenerator != null) {
                generatorID          =   mainSurveyGenerator.getID();
                generatorDescription =   mainSurveyGenerator.getDescription();
            }
            
            if ( generatorID != null && exportDefinition.getGeneratorColumns().containsKey(generatorID) ) {
                IProfileGeneratorAccount<? extends IBeanAttributes, ?, ? extends IBeanAttributes> generatorInstance    = null;

                if (generatorEntry != null) {
                    generatorInstance    = generatorEntry.profileGenerator.getInstance(getSurveyProfile(), new HashMap<String, List<IBeanAttributes>>(), null);
                }
                else if (mainSurveyGenerator != null) {
                    generatorInstance    = mainSurveyGenerator.getInstance(getSurveyProfile(), new HashMap<String, List<IBeanAttributes>>(), null);
                }
                
                List<String> generatorColumns   =   exportManager.getExportDefinition().getGeneratorColumns().get(generatorID);
                
                exportManager.addDataCell("[Generator Business Columns: " + generatorDescription + "]");
                exportManager.newLine();
                exportManager.newLine();
                
                Map<String, String>     backupDescriptions = null;
                
                for (String attrKey : generatorColumns) {
                    exportManager.addDataCell(attrKey);
                    
                    // Definitions are read from the generator instance built for the survey
                    // profile, and the fallback by original id works as in the profile legend
                    // above.
                    AttributeDefinition attribute   =(AttributeDefinition) generatorInstance.getAttributeDefinitions().get( attrKey );
                    String              description;
                    if (attribute == null) {
                        if (backupDescriptions == null) {
                            backupDescriptions = new HashMap<String, String>();
                            for (AttributeDefinition currentAttr : generatorInstance.getAttributeDefinitions().values()) {
                                backupDescriptions.put(
                                        StringUtils.nvl( currentAttr.getOriginalID(), currentAttr.getId() ), 
                                        currentAttr.getDescription()
                                );
                            }
                        }
                        description =   backupDescriptions.get(attrKey);
                    }
                    else {
                        description =   attribute.getDescription();
                    }
                    exportManager.addDataCell(description);
                    exportManager.newLine();
                }
                
                exportManager.newLine();
            }
        }

        // These two fixed rows describe the State and Valid columns that every data set has.
        exportManager.addDataCell("State");
        exportManager.addDataCell("The survey state");
        exportManager.newLine();
        exportManager.addDataCell("Valid");
        exportManager.addDataCell("The servey validation state");
        exportManager.newLine();
        
        exportManager.newLine();
        Long currentPageID      = null;
        Question previousQuestion = null;
        for (Entry<String, Question> entry : getOrderedQuestions( generatorEntry ).entrySet()) {
            // A blank line separates the last inner question of a group from the next top-level
            // question.
            if (previousQuestion != null && entry.getValue().getQuestion() == null && previousQuestion.getQuestion() !=null){
                exportManager.newLine();
            }
            
            // When the page changes, a blank line closes the previous page, then a "[Page n]
            // title" heading, a blank line and the page description (if any) are written.
            if (! entry.getValue().getQuestionPage().getId().equals(currentPageID)) {
                if (currentPageID != null) {
                    exportManager.newLine();
                }
                
                exportManager.addDataCell("[Page " + entry.getValue().getQuestionPage().getPosition()+  "] " + parseTextToExport( entry.getValue().getQuestionPage().getTitle(), exportDefinition.getSanitizeSurveyTextOnExport() ) + "");
                exportManager.newLine();
                exportManager.newLine();
                if (StringUtils.isNotBlank(entry.getValue().getQuestionPage().getDescription())) {
                    exportManager.addDataCell( parseTextToExport( entry.getValue().getQuestionPage().getDescription(), exportDefinition.getSanitizeSurveyTextOnExport() ) );
                    exportManager.newLine();
                }
                
                currentPageID = entry.getValue().getQuestionPage().getId();
            }

            // Unless exported in mode "1", a CheckList question gets one legend row per option,
            // such as key "Q1 (Red)" with the text "Colour (Red)", mirroring its per-option data
            // columns. The key is the business uid when set, otherwise the ordered key, such as
            // "page1#3".
            if("CheckList".equalsIgnoreCase( entry.getValue().getType() ) &&  !"1".equals(exportDefinition.getCheckListQuestionExportMode() )) {
                String[] options = new String[0];
                
                if (StringUtils.isNotBlank(entry.getValue().getTypeConfig())) {
                    options = entry.getValue().getTypeConfig().split("\\|\\|\\|");
                }
                
                for (String checkOption : options) {
                    exportManager.addKeyValue(  ( StringUtils.isNotBlank(entry.getValue().getBusinessUid() )? entry.getValue().getBusinessUid() :  entry.getKey() ) + " (" + parseTextToExport( checkOption.split("###")[0], exportDefinition.getSanitizeSurveyTextOnExport() ) + ")",
                                            parseTextToExport( entry.getValue().getTitle() ,exportDefinition.getSanitizeSurveyTextOnExport() ) + " (" + parseTextToExport( checkOption.split("###")[0] , exportDefinition.getSanitizeSurveyTextOnExport() ) + ")");
                    exportManager.newLine();
                }
               
            }
            else {
                // Groups and RadioGroups are listed here, although they have no data column.
                exportManager.addKeyValue( 
                        StringUtils.isNotBlank(entry.getValue().getBusinessUid()) ? entry.getValue().getBusinessUid() : entry.getKey(), // Uid value
                        parseTextToExport(entry.getValue().getTitle(), exportDefinition.getSanitizeSurveyTextOnExport() ) // Question title text value
                );
                exportManager.newLine();
            }
            previousQuestion = entry.getValue();
            
        }
        exportManager.closeDataSet();
    }

    private void writeSurveyInstances(SurveyGeneratorDetails generatorEntry, ISurveyExporterFormatManager exportManager) throws IOException, DataSetException, MissingContextException, RuleGroupException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, ConfigurationException {

        // The survey counts as anonymous when its isAnonymous flag is 'Y'.
        Character                       YES                 =   new Character('Y');
        boolean                         isAnonymousSurvey   =   YES.equals( getSurvey().getIsAnonymous() );
        
        IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> mainSurveyGenerator = null;
        for (TargetGenerator targetGenerator : getSurvey().getTarget().getTargetGenerators()) {
            if (new Character('S').equals( targetGenerator.getGeneratorPurpose() )) {
                mainSurveyGenerator = (IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes>) getSurveyProfile().getGenerators().get(targetGenerator.getGeneratorClassId());
                break;
            }
        }
        
        // Data sets are named "_Main" for the main context and "-" + generator ID for a generator,
        // matching the legend names without the "-legend" suffix.
        exportManager.startNewDataSet( generatorEntry == null ? "_Main" : "-" + generatorEntry.profileGenerator.getID() );
        
        /* Header */
        
        /* Survey Instance ID */
        exportManager.addDataCell("surveyInstanceId");
        
        /* Profile parameters */
        for (String key : getSurveyProfile().getParameterKeys()) {
            // Private profile parameters are left out of anonymous exports; the row processor
            // applies the same test, so the columns line up.
            if (!YES.equals( getSurvey().getIsAnonymous() ) || !getSurveyProfile().getPrivateParameterKeys().contains(key)) {
                exportManager.addDataCell("idProfile:" + key);
            }
        }
        if (! isAnonymousSurvey) {
            exportManager.addDataCell("idProfileDesc");
        }
        
        /* Profile business columns */
        if (exportDefinition.getProfileColumns() != null && ! exportDefinition.getProfileColumns().isEmpty() ) {
            for (String attrKey : exportDefinition.getProfileColumns()) {
                exportManager.addDataCell( attrKey );
            }
        }
        
        /* Existing generator IDs and generator title */
        if (generatorEntry != null) {
            // Business key columns are named "id:" + key and are followed by the title column
            // idDesc, taken from the entry's generator or, in the main context, from the main
            // generator.
            for (String key : generatorEntry.profileGenerator.getSurveyInstanceBusinessKeyIDs()) {
                if (!YES.equals( getSurvey().getIsAnonymous() ) || !getSurveyProfile().getPrivateParameterKeys().contains(key)) {
                    exportManager.addDataCell("id:" + key);
                }
            }
            exportManager.addDataCell("idDesc");
        }
        else if ( mainSurveyGenerator != null) {
            for (String key : mainSurveyGenerator.getSurveyInstanceBusinessKeyIDs()) {
                if (!YES.equals( getSurvey().getIsAnonymous() ) || !getSurveyProfile().getPrivateParameterKeys().contains(key)) {
                    exportManager.addDataCell("id:" + key);
                }
            }
            exportManager.addDataCell("idDesc");
        }
        
        /* Generator business columns */
        if (generatorEntry != null || mainSurveyGenerator != null) {
            String generatorID = generatorEntry != null ? generatorEntry.profileGenerator.getID() :
                                                          mainSurveyGenerator.getID();
            
            if ( exportDefinition.getGeneratorColumns().containsKey(generatorID) ) {
                for (String attrKey : exportDefinition.getGeneratorColumns().get(generatorID)) {
                    exportManager.addDataCell( attrKey );
                }
            }
        }
        
        /* State and validity */
        exportManager.addDataCell("State");
        exportManager.addDataCell("Valid");
        
        // Question columns use the business uid or the ordered key, with one "uid (option)" column
        // per CheckList option unless its mode is "1". Group and RadioGroup get no column, since
        // questionsByID drops them too.
        for (Entry<String, Question> entry: getOrderedQuestions( generatorEntry ).entrySet()) {
            if("CheckList".equalsIgnoreCase( entry.getValue().getType() ) && ! "1".equals(exportDefinition.getCheckListQuestionExportMode() )){

                 String[] options = new String[0];
                 if (StringUtils.isNotBlank(entry.getValue().getTypeConfig())) {
                   options = entry.getValue().getTypeConfig().split("\\|\\|\\|");
                 }
                 for (String checkOption:options) {
                     exportManager.addDataCell( ( StringUtils.isNotBlank( entry.getValue().getBusinessUid()) ? entry.getValue().getBusinessUid() :  entry.getKey() )  + " ("+ parseTextToExport( checkOption , exportDefinition.getSanitizeSurveyTextOnExport()  ).split("###")[0] + ")");
                 }
            }
            else if( "Group".equalsIgnoreCase(entry.getValue().getType())|| "RadioGroup".equalsIgnoreCase( entry.getValue().getType() )) {
                continue;
            }
            else {
                exportManager.addDataCell( StringUtils.isNotBlank( entry.getValue().getBusinessUid()) ? entry.getValue().getBusinessUid() : entry.getKey() );
            }
        }

        // Ends the header row before any data row is written.
        exportManager.newLine();
        
        /* Values */
        Query<SurveyInstance>  query = comQuestDBService.getSurveyInstanceDataSet().query();
        // Every stored instance of the survey is read, with its survey and profile instance
        // joined, and streamed through SurveyInstancesProcessor.
        query.addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL);
        query.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL);
        query.equals(SurveyInstance.FK().survey().ID(), getSurveyID().toString());
        
        // The processor receives the survey's profile account, which it also uses to build
        // generator instances for the generator business columns.
        query.processList(
                new SurveyInstancesProcessor(exportManager, getSurveyProfile(), getOrderedQuestions(generatorEntry), getResult(), generatorEntry, isAnonymousSurvey, mainSurveyGenerator) 
        );
        
            exportManager.closeDataSet();
    }    

}
