/*
 * Holds the ComQuest module's settings in one shared object, read through its getters and written
 * through its setters. getInstance asks the IoC registry for the IConfigurations implementation,
 * has it build and fill an instance of this class, and caches that instance in a static field.
 * Callers then read settings from the getters. Values are boxed types, so a setting that was never
 * set and has no default annotation comes back as null and must be checked. Every caller of
 * getInstance gets the same cached object, so a setter call on it is seen by all later readers.
 */
package pt.bratevex.comquest.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID(value="ComQuest")
@ConfigSectionID("Config/General")
public class ComQuestConfiguration {

	/**
	 * Cache for getInstance; it stays null until a read returns an object.
	 */
	private static ComQuestConfiguration configuration = null;
	private Long defaultAccountCountry;
	private Boolean activateModuleUALG;
	/**
	 * Three comma-separated parts, in order. The default leaves the third part empty, so an
	 * unanswered question exports as empty text.
	 */
	private String checkAndCheckListBooleanRepresentation;
	private Boolean checkListDisableUncheckedWhenLimitIsExceeded;
	/**
	 * Kept as text, so modes are compared as strings such as "1" and "2", not as numbers.
	 */
	private String checkListQuestionExportMode;
	/**
	 * The three revision settings that follow have no default annotation, so any of them may be
	 * null when read.
	 */
	private Long minimumIncludedAnswersInRevision;
	private Long minimumIncludedAnswersInRevisionMinimumValidGroups;
	private Long minimumIncludedAnswersInRevisionToValidateGroup;
	/**
	 * Size thresholds in kilobytes, one per output format (PDF, XLS and raw XLS). None has a
	 * default, so each can be null.
	 */
	private Long minimumReportSizeToGeneratePDFInKb;
	private Long minimumReportSizeToGenerateXLSInKb;
	private Long minimumReportSizeToGenerateXLSRAWInKb;
	private String radioFieldQuestionExportMode;
	private Boolean sanitizeSurveyTextOnExport;
	private Boolean showPagesWhenOnlyOneExists;
	private Boolean showPublicOpenSurveyProgressMonitor;
	private String showPublicOpenSurveyProgressMonitorAccountList;
	private String showPublicOpenSurveyProgressMonitorSurveyList;
	
	/**
	 * Left public and empty. getInstance never calls it and keeps whatever object
	 * readConfiguration returns.
	 */
	public ComQuestConfiguration() {}

	@ConfigIgnore()
	public static ComQuestConfiguration getInstance() {
		// Loads on the first call. If readConfiguration returns null, the field stays null and the
		// next call tries the read again.
		if (configuration == null) {
			// The service is looked up at call time, so the IoC registry must already hold an
			// IConfigurations implementation before the first call.
			configuration = ((IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)).readConfiguration(ComQuestConfiguration.class);
		}
		return configuration;
	}

	/**
	 * Annotation defaults are written as text even for Long and Boolean settings, such as "169"
	 * here and "false" below.
	 */
	@ConfigDefault("169")
	public Long getDefaultAccountCountry() {
		return defaultAccountCountry;
	}

	/**
	 * @param defaultAccountCountry the defaultAccountCountry to set
	 */
	public void setDefaultAccountCountry(Long defaultAccountCountry) {
		// Called on the object from getInstance, this changes the cached instance that every later
		// caller reads.
		this.defaultAccountCountry = defaultAccountCountry;
	}

	/** UALG mode of the open-surveys monitor; needs the UALG tables. */
	@ConfigDefault("false")
	public Boolean getActivateModuleUALG() {
		return activateModuleUALG;
	}

	public void setActivateModuleUALG(Boolean activateModuleUALG) {
		this.activateModuleUALG = activateModuleUALG;
	}

	/** Export texts for true, false and no answer. */
	@ConfigDefault("true,false,")
	public String getCheckAndCheckListBooleanRepresentation() {
		return checkAndCheckListBooleanRepresentation;
	}

	public void setCheckAndCheckListBooleanRepresentation(String checkAndCheckListBooleanRepresentation) {
		this.checkAndCheckListBooleanRepresentation = checkAndCheckListBooleanRepresentation;
	}

	@ConfigDefault("false")
	public Boolean getCheckListDisableUncheckedWhenLimitIsExceeded() {
		return checkListDisableUncheckedWhenLimitIsExceeded;
	}

	public void setCheckListDisableUncheckedWhenLimitIsExceeded(Boolean checkListDisableUncheckedWhenLimitIsExceeded) {
		this.checkListDisableUncheckedWhenLimitIsExceeded = checkListDisableUncheckedWhenLimitIsExceeded;
	}

	/** "1": the stored value in one column; "2": one true/false column per option. */
	@ConfigDefault("2")
	public String getCheckListQuestionExportMode() {
		return checkListQuestionExportMode;
	}

	public void setCheckListQuestionExportMode(String checkListQuestionExportMode) {
		this.checkListQuestionExportMode = checkListQuestionExportMode;
	}

	/** No default: null turns the revision minima off. */
	public Long getMinimumIncludedAnswersInRevision() {
		// Test for null before unboxing. An unset value would otherwise throw NullPointerException
		// in arithmetic or comparison.
		return minimumIncludedAnswersInRevision;
	}

	public void setMinimumIncludedAnswersInRevision(Long minimumIncludedAnswersInRevision) {
		this.minimumIncludedAnswersInRevision = minimumIncludedAnswersInRevision;
	}

	public Long getMinimumIncludedAnswersInRevisionMinimumValidGroups() {
		return minimumIncludedAnswersInRevisionMinimumValidGroups;
	}

	public void setMinimumIncludedAnswersInRevisionMinimumValidGroups(Long minimumIncludedAnswersInRevisionMinimumValidGroups) {
		this.minimumIncludedAnswersInRevisionMinimumValidGroups = minimumIncludedAnswersInRevisionMinimumValidGroups;
	}

	public Long getMinimumIncludedAnswersInRevisionToValidateGroup() {
		return minimumIncludedAnswersInRevisionToValidateGroup;
	}

	public void setMinimumIncludedAnswersInRevisionToValidateGroup(Long minimumIncludedAnswersInRevisionToValidateGroup) {
		this.minimumIncludedAnswersInRevisionToValidateGroup = minimumIncludedAnswersInRevisionToValidateGroup;
	}

	/** No default: null means any report size is kept. */
	public Long getMinimumReportSizeToGeneratePDFInKb() {
		// Same null rule as the revision minima: unboxing an unset value throws.
		return minimumReportSizeToGeneratePDFInKb;
	}

	public void setMinimumReportSizeToGeneratePDFInKb(Long minimumReportSizeToGeneratePDFInKb) {
		this.minimumReportSizeToGeneratePDFInKb = minimumReportSizeToGeneratePDFInKb;
	}

	public Long getMinimumReportSizeToGenerateXLSInKb() {
		return minimumReportSizeToGenerateXLSInKb;
	}

	public void setMinimumReportSizeToGenerateXLSInKb(Long minimumReportSizeToGenerateXLSInKb) {
		this.minimumReportSizeToGenerateXLSInKb = minimumReportSizeToGenerateXLSInKb;
	}

	public Long getMinimumReportSizeToGenerateXLSRAWInKb() {
		return minimumReportSizeToGenerateXLSRAWInKb;
	}

	public void setMinimumReportSizeToGenerateXLSRAWInKb(Long minimumReportSizeToGenerateXLSRAWInKb) {
		this.minimumReportSizeToGenerateXLSRAWInKb = minimumReportSizeToGenerateXLSRAWInKb;
	}

	/** "1": the stored option index; otherwise the option text. */
	@ConfigDefault("2")
	public String getRadioFieldQuestionExportMode() {
		// With the default "2", any value other than "1" selects the option text, so "2" and "3"
		// export the same way.
		return radioFieldQuestionExportMode;
	}

	public void setRadioFieldQuestionExportMode(String radioFieldQuestionExportMode) {
		this.radioFieldQuestionExportMode = radioFieldQuestionExportMode;
	}

	/** Strips HTML from exported texts. */
	@ConfigDefault("false")
	public Boolean getSanitizeSurveyTextOnExport() {
		return sanitizeSurveyTextOnExport;
	}

	public void setSanitizeSurveyTextOnExport(Boolean sanitizeSurveyTextOnExport) {
		this.sanitizeSurveyTextOnExport = sanitizeSurveyTextOnExport;
	}

	@ConfigDefault("false")
	public Boolean getShowPagesWhenOnlyOneExists() {
		// A Boolean default of "false" still reaches callers as a boxed Boolean.
		return showPagesWhenOnlyOneExists;
	}

	public void setShowPagesWhenOnlyOneExists(Boolean showPagesWhenOnlyOneExists) {
		this.showPagesWhenOnlyOneExists = showPagesWhenOnlyOneExists;
	}

	@ConfigDefault("false")
	public Boolean getShowPublicOpenSurveyProgressMonitor() {
		return showPublicOpenSurveyProgressMonitor;
	}

	public void setShowPublicOpenSurveyProgressMonitor(Boolean showPublicOpenSurveyProgressMonitor) {
		this.showPublicOpenSurveyProgressMonitor = showPublicOpenSurveyProgressMonitor;
	}

	/** Comma lists of account and survey ids; blank means no restriction. */
	@ConfigDefault("")
	public String getShowPublicOpenSurveyProgressMonitorAccountList() {
		// A value such as "12,40" limits the monitor to those two account ids.
		return showPublicOpenSurveyProgressMonitorAccountList;
	}

	public void setShowPublicOpenSurveyProgressMonitorAccountList(String showPublicOpenSurveyProgressMonitorAccountList) {
		this.showPublicOpenSurveyProgressMonitorAccountList = showPublicOpenSurveyProgressMonitorAccountList;
	}

	@ConfigDefault("")
	public String getShowPublicOpenSurveyProgressMonitorSurveyList() {
		// Same format as the account list: survey ids separated by commas.
		return showPublicOpenSurveyProgressMonitorSurveyList;
	}

	public void setShowPublicOpenSurveyProgressMonitorSurveyList(String showPublicOpenSurveyProgressMonitorSurveyList) {
		this.showPublicOpenSurveyProgressMonitorSurveyList = showPublicOpenSurveyProgressMonitorSurveyList;
	}
}
