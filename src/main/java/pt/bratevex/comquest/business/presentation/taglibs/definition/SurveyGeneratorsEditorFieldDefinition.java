/*
 * Renders a custom form input and the script for its editor window. The input is a hidden field
 * that holds the value, followed by a read-only text field whose content is an edit link. Clicking
 * the link calls a generated script function that builds an Ext window of type
 * 'comquest.SurveyGeneratorsEditWindow' only once. The window's settings come from the survey,
 * survey report and target, which are looked up by ID through the service datasets and kept in
 * fields after loading. Account and target are taken from whichever of these sources is available.
 */
package pt.bratevex.comquest.business.presentation.taglibs.definition;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.AbstractWebUIJavascriptExtImpl;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ExtDependencyLibs;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.IFormDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputTextDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputType;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public class SurveyGeneratorsEditorFieldDefinition extends AbstractInputDefinition {

	/**
	 * Filled in while the HTML is generated, from the survey, the report's target or the target.
	 * This replaces any value passed to setAccountID when one of those sources applies.
	 */
	private Long			accountID;
	/**
	 * Survey, report and target stay null until their getters load them. The loaded object is then
	 * reused, so each is queried at most once after a successful load.
	 */
	private Survey			survey			= null;
	private Long			surveyID;
	private SurveyReport	surveyReport	= null;
	private Long			surveyReportID;
	private Target			target			= null;
	private Long			targetID;
	private String			width			= null;

	public SurveyGeneratorsEditorFieldDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText)
			throws ConfigurationException {

		StringBuffer buffer = new StringBuffer();
		AbstractWebUIJavascriptExtImpl javascript = (AbstractWebUIJavascriptExtImpl) parentTag.getWebUIJavascriptAPI().getAPIImpl();

		InputTextDefinition textDefinition = new InputTextDefinition(this.getFormDefinition());

		// The "desc" suffix keeps this visible field's id apart from the hidden field, which uses
		// the plain id.
		textDefinition.setId(this.getId() + "desc");
		textDefinition.setReadonly(true);
		textDefinition.setSimpleText(true);
		textDefinition.setWidth(this.getWidth());
		textDefinition.setFormContainerLayout(this.getFormContainerLayout());
		textDefinition.setLabel(this.getLabel());
		textDefinition.setValue("");

		// The visible content is raw HTML: a non-breaking space and an anchor whose id ends in
		// "EditLink". The click binding at the end of the method looks the anchor up by this id.
		textDefinition.setValue("&nbsp;<a id='" + this.getId() + "EditLink' href='#'>" + parentTag.getTagMessage("define") + "</a>");

		// The hidden field carries the real value under the definition's own id. The text field
		// after it only shows the link.
		buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormHiddenField(this.getId(), this.getValue()));
		buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getInputText(parentTag, form, textDefinition));

		// The Ext base and DIF component libraries are registered before the script that creates
		// the window is added.
		parentTag.getContributions().addContributions(
				javascript.getExtLib(ExtDependencyLibs.ExtBaseScript, parentTag.getWebUIModeDescriptor()));
		parentTag.getContributions().addContributions(
				javascript.getExtLib(ExtDependencyLibs.DiFComponents, parentTag.getWebUIModeDescriptor()));
		ComQuestCommonContributions.addCommonContributions(parentTag);

		StringBuffer jsFunc = new StringBuffer();

		// For id "gen" this produces a function showWindowgen that stores its window in the page
		// variable windowgen. A later call reuses that window.
		jsFunc.append("function showWindow" + this.getId() + "(onlyCreateWindow) {\n");
		jsFunc.append("  if (window" + this.getId() + " == null)\n");
		jsFunc.append("    window" + this.getId() + " = Ext.create('comquest.SurveyGeneratorsEditWindow', {\n");
		jsFunc.append("        id: '" + this.getId() + "comp',\n");

		if (this.isReadonly())
			jsFunc.append("        readonly: true,\n");

		try {
			
			// Each property is written with a trailing comma, so that further properties can
			// follow inside the same object literal.
			if (this.getSurvey() != null)
				jsFunc.append("        surveyID: " + this.getSurvey().getId() + ",\n");

			// This property depends on the ID being set, not on a report being found for it.
			if (surveyReportID != null)
				jsFunc.append("        surveyReportID: " + this.getSurveyReport().getId() + ",\n");

			// Account sources are tried in order: survey, then the report (only if it has a
			// target), then an explicit target ID. The survey query joins target, account profile
			// and account, so that chain arrives together with the survey.
			if (this.getSurvey() != null)
				accountID = this.getSurvey().getTarget().getAccountProfile().getAccount().getId();
			else if (surveyReportID != null && this.getSurveyReport().getTarget() != null)
				accountID = this.getSurveyReport().getTarget().getAccountProfile().getAccount().getId();
			else if (targetID != null)
				accountID = this.getTarget().getAccountProfile().getAccount().getId();
			
			if(accountID != null)
				jsFunc.append("        accountID: " + accountID + ",\n");
			
			// getTarget can also fall back to the survey's or report's target, so this block can
			// run even when no target ID was set.
			if (this.getTarget() != null) {

				// The profile is resolved from the account profile's class id, and only its
				// description is used in the script.
				IProfile<? extends IBeanAttributes> profile = ComQuestAPI.getProfile(this.getTarget().getAccountProfile()
						.getProfileClassId());

				jsFunc.append("        profileID: '" + this.getTarget().getAccountProfile().getProfileClassId() + "',\n");
				jsFunc.append("        targetID: " + this.getTarget().getId() + ",\n");
				// The target description is escaped with escapeJavaScript because it goes inside
				// single quotes in the generated script.
				jsFunc.append("        targetDesc: '" + StringEscapeUtils.escapeJavaScript(this.getTarget().getDescription()) + "',\n");
				jsFunc.append("        profileDesc: '" + profile.getDescription() + "'\n");

			}

		} catch (ParameterException e) {
			// Lookup errors are logged and not rethrown. The function is still closed below and
			// the field still renders, without the properties that had not been appended yet.
			new BusinessException("Error building the Edit Generators field", e).addToExceptionContext(
					"SurveyGeneratorsEditorDescriptor", this).log(LogLevel.ERROR);
		} catch (DataSetException e) {
			new BusinessException("Error building the Edit Generators field", e).addToExceptionContext(
					"SurveyGeneratorsEditorDescriptor", this).log(LogLevel.ERROR);
		} catch (DefinitionClassNotAnnotated e) {
			new BusinessException("Error building the Edit Generators field", e).addToExceptionContext(
					"SurveyGeneratorsEditorDescriptor", this).log(LogLevel.ERROR);
		}

		jsFunc.append("    });\n");
		// Any value other than true, including undefined when the function is called with no
		// argument (as a click handler would), shows the window. Passing true only creates it.
		jsFunc.append("  if (!(onlyCreateWindow == true))");
		jsFunc.append("      window" + this.getId() + ".show();\n");
		jsFunc.append("}");

		// The variable is declared in the page head so that the function's null check has a
		// variable to test.
		parentTag.getContributions().addContribution(
				new JavaScriptDocumentContribution(ScriptletScope.HEAD, "var window" + this.getId() + " = null;"));

		parentTag.getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, jsFunc.toString()));

		// Binds the link's click event to the generated function, matching both names through the
		// same id.
		parentTag.getContributions().addContributions(
				javascript.getAttachToEvent(parentTag.getWebUIModeDescriptor(), this.getId() + "EditLink", "click", "showWindow"
						+ this.getId()));

		return buffer.toString();
	}

	@Override
	public String generateSpecificHTMLBeforeContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {

		// All markup for this input is produced after the content, so nothing is emitted before
		// it.
		return "";

	}

	/**
	 * @return the accountID
	 */
	public Long getAccountID() {
	
		return accountID;
	}

	/**
	 * @param accountID the accountID to set
	 */
	public void setAccountID(Long accountID) {
	
		this.accountID = accountID;
	}

	@Override
	public InputType getInputType() {

		return InputType.CUSTOM;
	}

	/**
	 * Runs the query only while no survey is cached and an ID is set. A null result is not cached,
	 * so the next call queries again.
	 */
	public Survey getSurvey() throws DataSetException {

		if (survey == null && surveyID != null) {

			IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

			Query<Survey> querySurvey = comQuestService.getSurveyDataSet().query();

			// Normal joins on target, account profile and account let the account lookup in
			// generateSpecificHTMLAfterContent read the whole chain from this one result.
			querySurvey.addJoin(Survey.FK().target(), JoinType.NORMAL);
			querySurvey.addJoin(Survey.FK().target().accountProfile(), JoinType.NORMAL);
			querySurvey.addJoin(Survey.FK().target().accountProfile().account(), JoinType.NORMAL);

			querySurvey.equals("id", surveyID.toString());

			survey = querySurvey.singleValue();

		}

		return survey;

	}

	public Long getSurveyID() {

		return surveyID;
	}

	public void setSurveyID(Long surveyID) {

		this.surveyID = surveyID;
	}

	/**
	 * Loads the same way as getSurvey, but with outer joins. A report without a target still
	 * loads, with a null target, which is why the account lookup checks for a target.
	 */
	public SurveyReport getSurveyReport() throws DataSetException {

		if (surveyReport == null && surveyReportID != null) {

			IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

			Query<SurveyReport> querySurveyReport = comQuestService.getSurveyReportDataSet().query();

			querySurveyReport.addJoin(SurveyReport.FK().target(), JoinType.LEFT_OUTER_JOIN);
			querySurveyReport.addJoin(SurveyReport.FK().target().accountProfile(), JoinType.LEFT_OUTER_JOIN);
			querySurveyReport.addJoin(SurveyReport.FK().target().accountProfile().account(), JoinType.LEFT_OUTER_JOIN);

			querySurveyReport.equals("id", surveyReportID.toString());

			surveyReport = querySurveyReport.singleValue();

		}

		return surveyReport;

	}

	public Long getSurveyReportID() {

		return surveyReportID;
	}

	public void setSurveyReportID(Long surveyReportID) {

		this.surveyReportID = surveyReportID;
	}

	/**
	 * Resolution order: query by targetID if it is set; otherwise use the survey's target;
	 * otherwise the report's target. A null result leaves the field null, so each call tries
	 * again.
	 */
	public Target getTarget() throws DataSetException, ParameterException {

		if (target == null) {

			if (targetID != null) {

				IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

				Query<Target> queryTarget = comQuestService.getTargetDataSet().query();

				// Joins the account profile and account, because the caller reads both the profile
				// class id and the account id.
				queryTarget.addJoin(Target.FK().accountProfile(), JoinType.NORMAL);
				queryTarget.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);

				queryTarget.equals("id", targetID.toString());

				// singleValue returns the one row that matches the id.
				target = queryTarget.singleValue();

			} else if (this.getSurvey() != null)
				target = this.getSurvey().getTarget();
			else if (this.getSurveyReport() != null)
				target = this.getSurveyReport().getTarget();

		}

		return target;

	}

	public Long getTargetID() {

		return targetID;
	}

	public void setTargetID(Long targetID) {

		this.targetID = targetID;
	}

	/**
	 * The width is passed on to the visible text field, not to the hidden one.
	 */
	public String getWidth() {

		return width;
	}

	public void setWidth(String width) {

		this.width = width;
	}

}
