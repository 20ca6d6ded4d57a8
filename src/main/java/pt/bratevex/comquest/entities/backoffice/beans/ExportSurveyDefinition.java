package pt.bratevex.comquest.entities.backoffice.beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.config.ComQuestConfiguration;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Bean for the survey export wizard, kept in the session under one fixed key, so a session holds
 * at most one export definition.
 */
public class ExportSurveyDefinition {

	/** {@value} */
	private static final String SURVEY_EXPORT_WIZARD_SESSION_ID = "SurveyExportWizardSessionID";

	public static void clearSession(IDIFSession session) {
		// Storing null under the key makes getInstanceFromSession return null until
		// persistToSession is called again.
		session.addAttribute(SURVEY_EXPORT_WIZARD_SESSION_ID, null);
	}
	
	/**
	 * Returns null when nothing was stored or after clearSession, so callers must create a new
	 * definition in that case.
	 */
	public static ExportSurveyDefinition getInstanceFromSession(IDIFSession session) {
		return (ExportSurveyDefinition) session.getAttribute(SURVEY_EXPORT_WIZARD_SESSION_ID);
	}
	
	public enum ExportOutputTypes {
		CSV,
		XLS
	}
	
	public enum ExportTypes {
		EXPORT,
		PROCESS
	}
	
	/** configuration which needs to be read only once from the configuration file cand must persist for the session */
	private String checkAndCheckListBooleanRepresentation;
	/** configuration which needs to be read only once from the configuration file cand must persist for the session */
	private String checkListQuestionExportMode;
	/** configuration which needs to be read only once from the configuration file cand must persist for the session */
	private String radioFieldQuestionExportMode;
	/** configuration which needs to be read only once from the configuration file cand must persist for the session */
	private Boolean sanitizeSurveyTextOnExport;
	
	/**
	 * Wizard steps are numbered from 1.
	 */
	private int currentStep = 1;
	
	private ExportOutputTypes exportOutputType;
	
	private ExportTypes exportType;
	
	/** Tables and columns marked for inclusion in the export */
	private Map<String, List<String>> generatorColumns = new HashMap<String, List<String>>();
	
	/** Profile columns marked for inclusion in the export */
	private List<String> profileColumns = null;
	
	/**
	 * The four export settings are read here once, so configuration changes made while the wizard
	 * runs do not affect this definition. Throws ConfigurationException when the configuration
	 * cannot be read. The profile columns start as null, unlike the generator columns, which start
	 * as an empty map, so callers must handle null profile columns.
	 */
	public ExportSurveyDefinition() throws ConfigurationException {
		ComQuestConfiguration config = ComQuestConfiguration.getInstance();
		checkAndCheckListBooleanRepresentation = config.getCheckAndCheckListBooleanRepresentation();
		checkListQuestionExportMode = config.getCheckListQuestionExportMode();
		radioFieldQuestionExportMode = config.getRadioFieldQuestionExportMode();
		sanitizeSurveyTextOnExport = config.getSanitizeSurveyTextOnExport();
	}
	
	public String getCheckAndCheckListBooleanRepresentation() {
		return checkAndCheckListBooleanRepresentation;
	}
	
	public String getCheckListQuestionExportMode() {
		return checkListQuestionExportMode;
	}

	public int getCurrentStep() {
		// Only the value last given to setCurrentStep or the initial 1 is returned; nothing here
		// checks the step range.
		return currentStep;
	}
	
	public ExportOutputTypes getExportOutputType() {
		return exportOutputType;
	}

	public ExportTypes getExportType() {
		return exportType;
	}

	public Map<String, List<String>> getGeneratorColumns() {
		return generatorColumns;
	}
	
	public List<String> getProfileColumns() {
		return profileColumns;
	}
	
	public String getRadioFieldQuestionExportMode() {
		return radioFieldQuestionExportMode;
	}
	
	public Boolean getSanitizeSurveyTextOnExport() {
		return sanitizeSurveyTextOnExport;
	}
	
	public void persistToSession(IDIFSession session) {
		session.addAttribute(SURVEY_EXPORT_WIZARD_SESSION_ID, this);
	}

	public void setCheckAndCheckListBooleanRepresentation(
			String checkAndCheckListBooleanRepresentation) {
		this.checkAndCheckListBooleanRepresentation = checkAndCheckListBooleanRepresentation;
	}

	public void setCheckListQuestionExportMode(String checkListQuestionExportMode) {
		this.checkListQuestionExportMode = checkListQuestionExportMode;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public void setExportOutputType(ExportOutputTypes exportOutputType) {
		this.exportOutputType = exportOutputType;
	}

	public void setExportType(ExportTypes exportType) {
		this.exportType = exportType;
	}

	public void setGeneratorColumns(Map<String, List<String>> generatorColumns) {
		this.generatorColumns = generatorColumns;
	}
	
	public void setProfileColumns(List<String> profileColumns) {
		this.profileColumns = profileColumns;
	}
	
	public void setRadioFieldQuestionExportMode(
			String radioFieldQuestionExportMode) {
		this.radioFieldQuestionExportMode = radioFieldQuestionExportMode;
	}
	
	public void setSanitizeSurveyTextOnExport(Boolean sanitizeSurveyTextOnExport) {
		this.sanitizeSurveyTextOnExport = sanitizeSurveyTextOnExport;
	}

}
