/*
 * Lets a front-office user fill a survey instance. Access comes from the user's own login, from an
 * encrypted security key sent with the instance id, or from a public survey found by survey id or
 * by the first REST extra parameter. The framework calls init to settle access and public mode and
 * publish texts, then customizeParameters to build the answer form, then execute to pick the view;
 * the submit handlers save answers through commonSubmit. A FillSurveySession, held in the user
 * session and keyed by surveyInstanceID, tracks sections, the index page and redirects for
 * composite surveys. Subclasses supply the embedding flag and the handle* reactions for denied,
 * failed or finished cases.
 */
package pt.bratevex.comquest.entities.frontoffice;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.presentation.taglibs.objects.CustomFormInstance;
import pt.bratevex.comquest.business.presentation.taglibs.objects.ICustomFormInstance;
import pt.bratevex.comquest.business.presentation.taglibs.objects.SurveyAnswers;
import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.business.rules.SurveyStateChangeNotifier;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.entities.calcfields.ProfileInstanceBusinessNameCalcField;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyState;
import pt.bratevex.dif.dem.annotations.comquest.CustomFormParameters;
import pt.bratevex.dif.dem.annotations.parameter.CustomParameters;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.Captcha;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAXSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmitValidationLogic;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.IParameters;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.crypto.exeption.CryptoException;

public abstract class AbstractFillSurvey extends AbstractFrontofficeStage implements
		ICompositeSurveyViewFeatures {

	/**
	 * Returned by commonSubmit when isReadonly reports the instance can no longer be filled, so
	 * nothing is saved.
	 */
	@View(target="comquest/fo/FillSurvey.AnonymousFilled.jsp")
	protected ViewObject					anonymousFilled;

	/**
	 * Shares its JSP with anonymousThankyou; commonSubmit picks this one when the stage runs in
	 * public-survey mode.
	 */
	@View(target="comquest/fo/FillSurvey.AnonymousThankyou.jsp")
	protected ViewObject					anonymousPublicThankyou;

	/**
	 * Shown by execute on a public survey until welcomeViewed or nextSurvey is set, and by
	 * submitPublicSurveyForm while the name and email form has errors.
	 */
	@View(target="comquest/fo/FillSurvey.PublicWelcome.jsp")
	protected ViewObject					anonymousPublicWelcome;

	/**
	 * Thank-you view for security-key access; a logged-in owner instead goes to handleSurveyEnded.
	 */
	@View(target="comquest/fo/FillSurvey.AnonymousThankyou.jsp")
	protected ViewObject					anonymousThankyou;

	/**
	 * Welcome view for security-key access, shown on the first visit and shown again instead of
	 * the form when an anonymous survey is already answered.
	 */
	@View(target="comquest/fo/FillSurvey.AnonymousWelcome.jsp")
	protected ViewObject					anonymousWelcome;

	/**
	 * Returned by execute for composite surveys on the session's index page, or before the welcome
	 * has been viewed.
	 */
	@View(target="comquest/fo/FillSurvey.compositeIndex.jsp")
	protected ViewObject					compositeIndexPage;

	/**
	 * Prefilled by init with the logged user's email when blank, and passed to
	 * generateSurveyInstanceForPublicProfile when a public survey first gets an instance.
	 */
	@Parameter(constraints="email", linkToForm="publicSurveyForm")
	protected String 					  email;


	/**
	 * Prefilled by init from the user's name, falling back to nick and then to the user ID.
	 */
	@Parameter(linkToForm="publicSurveyForm")
	protected String 					  name;

	/**
	 * When true, execute moves the composite session forward and redirects instead of returning a
	 * view.
	 */
	@Parameter(defaultValue = "false")
	protected Boolean						nextSurvey;

	/**
	 * Checked by submitPublicSurveyForm to decide between running execute and showing the public
	 * welcome again.
	 */
	@InjectParameterErrors
	protected ParameterErrors parameterErrors;

	/**
	 * Encrypted text that, after decryption and removal of the ComQuestUtils.ID_CHECK_KEYWORD
	 * prefix, must equal surveyInstanceID to grant access without ownership.
	 */
	@Parameter
	protected String				securityKey;
	/**
	 * Used both for display texts and as the values compared with submitAction;
	 * initMessagesAndStageResults rewrites some entries on non-final sections, and commonSubmit
	 * compares against the rewritten values.
	 */
	@InjectMessages
	protected Map<String, String> 	      stageMessages;


	/**
	 * Label of the button pressed; commonSubmit matches it against the stageMessages values for
	 * closeSurvey, sendSurvey and save.
	 */
	@Parameter
	protected String				submitAction;
	/**
	 * Built by initializeSurveyForm; stays null when no survey instance is available.
	 */
	@CustomFormParameters(linkedToForm="survey")
	protected ICustomFormInstance       surveyForm;

	/**
	 * Public survey identifier; when set, init uses it instead of the first REST extra parameter.
	 */
	@Parameter
	protected Long                      surveyID;

	/**
	 * Lazily loaded by getSurveyInstance; execute and commonSubmit reassign it when the composite
	 * session moves to another section.
	 */
	protected SurveyInstance            surveyInstance = null;

	/**
	 * Bound to the request parameter "id"; it is the key for the FillSurveySession and is re-read
	 * in customizeParameters.
	 */
	@Parameter(id="id")
	protected Long                      surveyInstanceID;

	/**
	 * Set to true once commonSubmit has run the save on an editable instance.
	 */
	@Parameter(linkToForm="survey")
	protected Boolean					wasSaved = false;

	/**
	 * Together with nextSurvey, decides whether execute shows a welcome or index page before the
	 * form.
	 */
	@Parameter(defaultValue = "false")
	protected Boolean						welcomeViewed;

    /**
     * A second injected error holder; commonSubmit reads and clears it, and
     * validateCheckListMandatory writes to it.
     */
    @InjectParameterErrors
    ParameterErrors						  error;
    /**
     * Null means not yet computed; getIsMyOwnSurvey fills it once per stage instance.
     */
    private Boolean                         isMyOwnSurvey = null;

    /**
     * Set only in init, when the survey is found through a public identifier.
     */
    private boolean                         publicSurvey = false;

    /**
     * Filled by the one-argument getSurveyFromPublicIdentifier; the no-argument overload returns
     * it unchanged, possibly null.
     */
    private Survey                          publicSurveyCache = null;

	/**
	 * Publishes under propertyName itself because the alternate name is null.
	 */
	private void addCustomizedPropFromSurveyInstanceToResult(SurveyInstance instance, String propertyName)
		throws MissingContextException, RuleGroupException, DataSetException {
		addCustomizedPropFromSurveyInstanceToResult(instance, propertyName, null);
	}

	/**
	 * Publishes a survey property as a stage result. A non-blank value on the instance wins,
	 * except "title", which joins both levels. If the survey title is "Satisfaction" and the
	 * instance title is "Q1", the result is "Satisfaction | Q1". If the instance title is blank,
	 * the survey's value alone is used. The result key is alternateName when it is not null.
	 */
	private void addCustomizedPropFromSurveyInstanceToResult(SurveyInstance instance, String propertyName, String alternateName)
			throws MissingContextException, RuleGroupException, DataSetException {
		String value = null;
		if (StringUtils.isNotBlank(instance.getAttributeAsString(propertyName))) {
			if ("title".equals(propertyName)) {
				value = instance.getSurvey().getAttributeAsString(propertyName) + " | " + instance.getAttributeAsString(propertyName);
			} else {
				value = instance.getAttributeAsString(propertyName);
			}
		} else {
			value = instance.getSurvey().getAttributeAsString(propertyName);
		}
		context.addStageResult(StringUtils.nvl(alternateName, propertyName), value);
	}

	/**
	 * This stage never grants a permanent view of child surveys.
	 */
	@Override
	public boolean canAlwaysSeeChildSurveys() {
		return false;
	}

	/**
	 * Saves answers and then updates the instance state. The answers are committed in their own
	 * transaction first, so they persist even if validation or the state updates later roll back.
	 * Returns null to keep the framework's default view unless a thank-you or filled view applies.
	 * When a composite section is finished, it redirects instead.
	 */
	private ViewObject commonSubmit() throws ParameterException, DataSetException, MissingContextException, RuleGroupException, FlowException, ParseException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {

        ViewObject resultView = null;

        // A read-only instance saves nothing and goes straight to anonymousFilled.
        if (!isReadonly()) {
			ComQuestFactory.getSession().beginTransaction();
            SurveyAnswers answers = new SurveyAnswers(getSurveyInstance());
            answers.saveAnswers(surveyForm);
			ComQuestFactory.getSession().getTransaction().commit();
			// The second transaction covers state, validity and sibling updates; the finally block
			// rolls it back if the commit is not reached.
			ComQuestFactory.getSession().beginTransaction();
			try {

            // State changes happen only when the submitted form produced no parameter errors.
            if (!error.hasErrors()) {

				// The button is identified by comparing its label with message texts, so a
				// relabelled message must keep closeSurvey and sendSurvey in step with the
				// buttons.
				boolean hasFilledBeenAsked = (stageMessages.get("closeSurvey").equals(submitAction) || stageMessages.get("sendSurvey").equals(submitAction));
				boolean hasPreviousBeenAsked = stageMessages.get("previousSection").equals(submitAction);

				if (hasFilledBeenAsked) {
					// The state is set before validation, so a closed survey becomes FILLED even
					// with invalid answers; validity is recorded separately through
					// isValidResponse.
					getSurveyInstance().setSurveyState(SurveyStates.FILLED);
				}

				// An empty list of invalid descriptions means the response is valid.
				List<String> invalidList = getComQuestRules().validateSurveyInstanceAnswersList(getSurveyInstance(), answers);

				boolean isValid = invalidList.isEmpty();

				// The HTML report is built only in developer or testing mode, or when debug
				// logging is enabled.
				if (!isValid && (DIFStartupConfiguration.getDeveloperMode() || DIFStartupConfiguration.getTestingMode() || DIFLogger.getLogger().isDebugEnabled())) {
					String title = "Survey instance answers are not a valid response";
					StringBuffer buffer = new StringBuffer();
					buffer.append("<ul>");
					buffer.append("<li><b>Survey:</b> " + surveyInstance.getSurvey().getTitle() + surveyInstance.getTitle() + "</li>");
					buffer.append("<li><b>User:</b> " + surveyInstance.getProfileInstance().getBusinessName() + " [id=" + surveyInstance.getProfileInstance().getUserId() + " | businessIDs: (" + surveyInstance.getProfileInstance().getParameterList() + ")]" +"</li>");

					buffer.append("<li><b>Validation errors:</b></li>");
					buffer.append("<li style='padding-left:20px;'><ul>");
					// An entry of the form "group»»»»»text" is nested under a group heading, and
					// consecutive entries of the same group share one sub-list. An entry without
					// the separator closes any open group. For example, ["A»»»»»x", "A»»»»»y",
					// "z"] renders heading A with x and y nested below it, then z at top level.
					String currentGroup = null;
					for (String invalidDesc : invalidList) {
						String[] parts = invalidDesc.split("»»»»»");
						if (parts.length > 1) {
							if (!parts[0].equals(currentGroup)) {
								if (currentGroup != null) {
									buffer.append("</ul></li>");
								}
								buffer.append("<li>" + parts[0] + "</li><li style='padding-left:40px;'><ul>");
							}
							currentGroup = parts[0];
							invalidDesc = parts[1];
						} else {
							if (currentGroup != null) {
								buffer.append("</ul></li>");
							}
							currentGroup = null;
						}
						buffer.append("<li>" + invalidDesc + "</li>");
					}
					// Closes the sub-list of the last group if the loop ended inside one.
					if (currentGroup != null) {
						buffer.append("</ul></li>");
					}
					buffer.append("</ul></li></ul>");

					context.addResultMessage("warn", "[DEBUG] " + title + "</span>", buffer.toString(), true);
				}

				// Records 'Y' when no rule failed and 'N' otherwise.
				getSurveyInstance().setIsValidResponse(invalidList.isEmpty() ? 'Y' : 'N');
				getSurveyInstance().setFillDate(new Date());

				// Sibling instances of the same survey and profile copy state, validity and fill
				// date, so a group filled as one stays consistent.
				for (SurveyInstance otherInstance : getOtherSurveyInstancesForThisInstance(null)) {
					otherInstance.setSurveyState(getSurveyInstance().getSurveyState());
					otherInstance.setIsValidResponse(getSurveyInstance().getIsValidResponse());
					otherInstance.setFillDate(getSurveyInstance().getFillDate());
					ComQuestFlow.getInstance().updateSurveyInstance(otherInstance);
				}
				// merge returns the managed copy, and that copy is the one passed to the flow
				// update.
				ComQuestFlow.getInstance().updateSurveyInstance((SurveyInstance) ComQuestFactory.getSession().merge(getSurveyInstance()));

                if (hasFilledBeenAsked) {

                	// Notification happens while surveyInstance still refers to the section just
                	// filled, before the composite session advances.
                	SurveyStateChangeNotifier.notifySurveyInstanceFilled(surveyInstance);

					boolean surveyEnded = true;
					// In a composite survey, the session moves to the next section and
					// surveyInstance now points to it. The survey counts as ended only when the
					// session lands on the index page, and then the main instance is marked filled
					// and valid too.
					if (getFillSession().isCompositeSurvey()) {
						getFillSession().updateSurveyInstance(getSurveyInstance());
						surveyInstance = getFillSession().nextSurveyInstance();
						surveyEnded = getFillSession().isIndexPage();
						if (surveyEnded) {
							// is it the index page? main is filled too!
							SurveyInstance temp = getFillSession().getMainSurveyInstance();
							temp.setSurveyState(SurveyStates.FILLED);
							temp.setFillDate(new Date());
							temp.setIsValidResponse('Y');
							temp = (SurveyInstance)ComQuestFactory.getSession().merge(temp);
							getFillSession().updateSurveyInstance(temp);

							ComQuestFlow.getInstance().updateSurveyInstance(temp);
						}
					}

					// A non-composite survey always ends on close, because surveyEnded keeps its
					// initial true.
					if (surveyEnded) {
						context.addResultMessage("info", stageMessages.get("closeMessageTitle"), stageMessages.get("closeMessage"), true);

						if (isPublicSurvey()) {
							resultView = anonymousPublicThankyou;
						} else {
							// Security-key access gets the anonymous thank-you view; a logged-in
							// filler is handed to the subclass.
							if (StringUtils.isNotBlank(securityKey)) {
								resultView = anonymousThankyou;
							} else {
								handleSurveyEnded();
							}
						}
					} else {
						if (getFillSession().isCompositeSurvey()) {
							// Redirects to the same stage for the next section. The request
							// parameters are then rebuilt from the previous ones, minus
							// form-submission control keys and any stage parameter linked to a
							// form. This keeps the redirected request from resubmitting the form
							// or carrying the last section's answers.
							context.redirectTo(context.getStage(), true);
							// clear context parameters
							Map<String, Object> previousParameters = new HashMap<>();
							previousParameters.putAll(context.getRequest().getParameters());
							IStageInstance stage = (IStageInstance) this;
							context.getRequest().getParameters().clear();
							List<String> paramsToDiscard = new ArrayList<>();
							// The discard list holds lower-cased names, so a request key is
							// dropped only when it matches one of them exactly.
							paramsToDiscard.add("submitAction".toLowerCase());
							paramsToDiscard.add("_formsubmitname".toLowerCase());
							paramsToDiscard.add("_formsubmitstage".toLowerCase());
							paramsToDiscard.add("_formfieldnames".toLowerCase());
							paramsToDiscard.add("_formparentstage".toLowerCase());
							paramsToDiscard.add("_formsubmitnameconfigbusinessid".toLowerCase());
							paramsToDiscard.add("_preventPreviousSubmitAfterRedirection".toLowerCase());
							paramsToDiscard.add("_formvalidation".toLowerCase());
							for (Map.Entry<String, Object> param : previousParameters.entrySet()) {
								if (!paramsToDiscard.contains(param.getKey())) {
									IParameter<?> stageParameter = stage.getParameters().getStageParameters().getParameter(param.getKey());
									// Parameters unknown to the stage are kept; stage parameters
									// are kept only when not linked to a form.
									if (stageParameter == null || StringUtils.isBlank(stageParameter.getFormLinked())) {

										context.getRequest().getParameters().put(param.getKey(), param.getValue());
									}
								}
							}
						}
					}

                }
            }

			// A plain save clears the collected errors, so an incomplete form can be stored
			// without error messages.
			if (stageMessages.get("save").equals(submitAction) && error.hasErrors()) {
				error.discardAllErrors();
			}

            // Commits the state changes; on an exception, the finally block below rolls back the
            // active transaction.
            ComQuestFactory.getSession().getTransaction().commit();
			} finally {
				if (ComQuestFactory.getSession().getTransaction().isActive()) {
					ComQuestFactory.getSession().getTransaction().rollback();
				}
			}
			wasSaved = true;
        } else {
			resultView = anonymousFilled;
		}

		return resultView;

    }

    /**
     * Re-reads the "id" parameter through the parameter-error refresh, so surveyInstanceID is
     * current before the answer form is built for the instance.
     */
    @CustomParameters
	protected void customizeParameters(IParameters parameters)
            throws ParameterException, MissingContextException,
            RuleGroupException, ConfigurationException {
        IStageInstance stage = (IStageInstance) this;
        IParameter<?> surveyInstanceIDParam = stage.getParameters().getStageParameters().getParameter("id");
        // Must happen before initializeSurveyForm, because getSurveyInstance and the fill session
        // depend on surveyInstanceID.
        this.surveyInstanceID = (Long) stage.getParameterErrors().refreshParameter(surveyInstanceIDParam, stage);

        initializeSurveyForm(getSurveyInstance());
	}

    /**
     * Decides the view for a GET. It checks security-key access, then public-survey access, then
     * ownership or front-office access, and loads answers into the form. It then sets the page
     * title and handles composite navigation. A null return leaves the stage's default view.
     */
    @Execute
	public ViewObject execute() throws IdentityManagerException, DefinitionClassNotAnnotated, MissingContextException, DataSetException, RuleGroupException, ConfigurationException, FlowException, UnsupportedEncodingException, ParseException, DocumentRepositoryException, CryptoException, SQLException, PropertyVetoException, InternalFrameworkException, RGPDException, ParameterException {

    	boolean allowDirectAccess = false;
		ViewObject returnView = null;

    	// check for direct access by SecurityKey
    	if (StringUtils.isNotBlank(securityKey) && surveyInstanceID != null) {
    		try {
	    		String decodedID = ComQuestUtils.getEncrypter().decrypt(securityKey);
	    		if (decodedID.startsWith(ComQuestUtils.ID_CHECK_KEYWORD)) {
	    			decodedID = decodedID.substring(ComQuestUtils.ID_CHECK_KEYWORD.length());
	    		} else {
	    			decodedID = "INVALID";
	    		}
	    		if (decodedID.equals(StringUtils.toStringOrNull(surveyInstanceID))) {
	    			allowDirectAccess = true;
					if (!welcomeViewed && !nextSurvey) {
						// On the first visit, the session is reset to its first instance and the
						// welcome page is shown.
						surveyInstance = getFillSession().firstSurveyInstance();
						returnView = anonymousWelcome;
						initMessagesAndStageResults();
					} else {
						// An anonymous survey that is already answered shows the welcome page
						// again instead of the filled form.
						if (isAnswered() && new Character('Y').equals(getSurveyInstance().getSurvey().getIsAnonymous())) {
							returnView = anonymousWelcome;
						}
					}
	    		}
    		} catch (Exception e) {
	            // Decryption failures are only logged as warnings; access through the key then
	            // stays denied.
	            new BusinessException("Error determining direct access (through encrypted ID) to the requested survey to fill", e)
					.addToExceptionContext("SecurityKey", securityKey)
	                .addToExceptionContext("Survey instance ID", surveyInstanceID)
	                .log(LogLevel.WARN);
    		}
    	}

		if (isPublicSurvey()) {
			Survey survey = getSurveyFromPublicIdentifier();
			if (survey != null) {
				// A public survey that the rules do not allow to be filled gets a warning and the
				// subclass handler, and allowDirectAccess stays false.
				if (!ComQuestRules.getInstance().canFillSurvey(survey)) {
					context.addResultMessage("warn", stageMessages.get("invalidSurveyInstanceTitle"), stageMessages.get("invalidSurveyInstance"), true, true);
					handleUnexistentSurveyInstance();
				} else {
					allowDirectAccess = true;
					if (!welcomeViewed && !nextSurvey) {
						returnView = anonymousPublicWelcome;
						initMessagesAndStageResults();
					} else {
						if (isAnswered() && new Character('Y').equals(getSurveyInstance().getSurvey().getIsAnonymous())) {
							returnView = anonymousPublicWelcome;
						} else {
							// no instance yet: generate one for the public profile
							if (getSurveyInstance() == null) {
								surveyInstance = ComQuestAPI.generateSurveyInstanceForPublicProfile(survey, context.getSession().getUser(),
										email, name);
								surveyInstanceID = surveyInstance.getId();
								initializeSurveyForm(surveyInstance);

								getFillSession(true);
								surveyInstance = getFillSession().firstSurveyInstance();
							}
						}
					}
				}
			}
		}

    	// Access requires a direct grant, ownership of the instance, or a user who is not a
    	// back-office user.
    	if (allowDirectAccess || getIsMyOwnSurvey() || !user.isBackOfficeUser()) {

		    try {
		    	if (allowDirectAccess || context.getSession().isLogged()) {

		    		// With allowDirectAccess true, the profile check is skipped, so a public
		    		// survey without an instance passes here.
		    		if ((getSurveyInstance() != null || isPublicSurvey())
		    				&& (allowDirectAccess || user.isThisProfileInstance(getSurveyInstance().getProfileInstance().getId()))) {

		    			if (getSurveyInstance() != null) {
							SurveyInstance instance = getSurveyInstance();
							// Opening an editable, non-anonymous instance moves it, and any
							// pending grouped siblings, from PENDING to IN_PROGRESS.
							if (!isReadonly() && !getSurveyInstance().getSurvey().getIsAnonymous().equals('Y')) {
								if (instance.getSurveyState().getId().equals(SurveyStates.PENDING.getId())) {
									instance.setSurveyState(SurveyStates.IN_PROGRESS);
									ComQuestFlow.getInstance().updateSurveyInstance(instance);
								}
								for (SurveyInstance otherInstance : getOtherSurveyInstancesForThisInstance(SurveyStates.PENDING)) {
									otherInstance.setSurveyState(SurveyStates.IN_PROGRESS);
									ComQuestFlow.getInstance().updateSurveyInstance(otherInstance);
								}
							}
							// Stored answers are loaded into the form on every request, so the
							// form shows what was saved last.
							SurveyAnswers surveyAnswers = new SurveyAnswers(instance);
							surveyAnswers.loadAnswers(surveyForm, (IStageInstance) this);
						}
		    		} else {
		    			context.addResultMessage("warn", stageMessages.get("invalidSurveyInstanceTitle"), stageMessages.get("invalidSurveyInstance"), true);
		    			handleUnexistentSurveyInstance();
		    		}
		    	} else {
		            handleUnauthenticatedUserWithNoDirectAccess();
		    	}
		    } catch (Exception e) {
				// Any failure during the access check shows a generic validation error, calls the
				// subclass handler and is logged at error level.
				context.addResultMessage("error",stageMessages.get("validationErrorTitle"),stageMessages.get("validationError"),true);
				handleGenericError();

	            new BusinessException("Error validating access to the requested survey to fill", e)
	                .addToExceptionContext(context)
	                .addToExceptionContext("surveyInstance", surveyInstance)
	                .log(LogLevel.ERROR);

	            e.printStackTrace();
	        }

    	} else {
    		handleNotMySurveyAndIsBackOfficeUser();
    	}

	    if (isReadonly()) {
	    	// Read-only instances get the view title instead of the fill title.
	    	context.setResponseTitle(stageMessages.get("viewTitle"));
	    } else {
	    	context.setResponseTitle(stageMessages.get("title"));
	    }

		// Composite navigation runs only when no redirect is pending and no view has been chosen
		// yet.
		if (!context.hasRedirection() && returnView == null && getFillSession().isCompositeSurvey()) {

			if(nextSurvey) {
				// The index page is skipped when moving on. If the session is still on the index
				// page after the step, every section is done and the main instance is marked
				// filled.
				if (getFillSession().isIndexPage()) {
					// move to next page without loading index
					getFillSession().nextSurveyInstance();
				}
				if (getFillSession().isIndexPage()) {
					// is it the index page? main is filled too!
					getFillSession().getMainSurveyInstance().setSurveyState(SurveyStates.FILLED);
					getFillSession().getMainSurveyInstance().setFillDate(new Date());
					getFillSession().getMainSurveyInstance().setIsValidResponse('Y');
					SurveyInstance temp = getFillSession().getMainSurveyInstance();
					// openTransaction reports whether a transaction was already active; the commit
					// below happens only when this call opened it.
					boolean wasActive = ComQuestFactory.openTransaction();
					temp = (SurveyInstance)ComQuestFactory.getSession().merge(temp);
					getFillSession().updateSurveyInstance(temp);
					ComQuestFlow.getInstance().updateSurveyInstance(temp);
					if (!wasActive) {
						ComQuestFactory.getSession().getTransaction().commit();
					}
				}
				if (isPublicSurvey()) {
					// Public mode re-adds surveyid so that init on the redirected request can
					// recognise the public survey again.
					context.getRequest().addParameter("surveyid", getSurveyFromPublicIdentifier().getId());
				}
				// Resetting the flags makes the redirected request show the section form instead
				// of advancing again.
				context.getRequest().addParameter("nextSurvey", false);
				context.getRequest().addParameter("welcomeViewed", true);
				context.redirectTo(context.getStage(), true);
			} else {
				// Because && binds tighter than ||, the index page is returned either on the index
				// page or before the welcome has been viewed.
				if (getFillSession().isIndexPage() || !welcomeViewed && !nextSurvey) {
					returnView = this.compositeIndexPage;
				}
			}
		}

	    return returnView;

	}

	@Override
	public String getEncodedSecurityKey() throws UnsupportedEncodingException {
		// URL-encodes the key in UTF-8 so it can be placed in links; a null key stays null.
		return securityKey == null ? null : URLEncoder.encode(securityKey, "UTF-8");
	}

	public FillSurveySession getFillSession() throws DataSetException {
		return getFillSession(false);
	}


	/**
	 * Looks up or creates the session state keyed by surveyInstanceID; forceRefresh makes it
	 * rebuild.
	 */
	public FillSurveySession getFillSession(boolean forceRefresh) throws DataSetException {

		IStageInstance stage = (IStageInstance) this;
		return FillSurveySession.getFromSessionOrCreate(stage.getContext().getSession(), surveyInstanceID, forceRefresh);
	}

	public boolean getHasPages() throws RuleGroupException, MissingContextException, DataSetException {
		return getFillSession().hasPages();
	}

	public abstract boolean getIsEmbeded();

	/**
	 * Computed once: true only when an instance exists, the request session is logged in, and the
	 * user owns the instance's profile.
	 */
	public Boolean getIsMyOwnSurvey() throws DefinitionClassNotAnnotated, MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		if (isMyOwnSurvey == null) {

			if (getSurveyInstance() != null && context.getRequest().getSession().isLogged()) {
				isMyOwnSurvey = getUser().isThisProfileInstance(getSurveyInstance().getProfileInstance().getId());
			} else {
				isMyOwnSurvey = false;
			}
		}

		return isMyOwnSurvey;
	}

	/**
	 * Returns the other instances of the same survey and profile, excluding this one, but only
	 * when the survey has groupAsOne set to 'Y'; otherwise it returns an empty list. A non-null
	 * stateFilter also restricts the state.
	 */
	private List<SurveyInstance> getOtherSurveyInstancesForThisInstance(
			SurveyState stateFilter) throws DataSetException,
			RuleGroupException, MissingContextException {
		if (new Character('Y').equals(getSurveyInstance().getSurvey().getGroupAsOne())) {
			Query<SurveyInstance> query = SurveyInstance.getDataSetInstance().query()
				.equals(SurveyInstance.FK().survey().ID(), surveyInstance.getSurveyId().toString())
				.equals(SurveyInstance.FK().profileInstance().ID(), surveyInstance.getProfileInstanceId().toString())
				.notEquals("id", surveyInstance.getId().toString());
			if (stateFilter != null) {
				query.equals(SurveyInstance.FK().surveyState().ID(), stateFilter.getId().toString());
			}
			return query.asList();
		} else {
			return new ArrayList<>();
		}
	}

	public Survey getSurveyFromPublicIdentifier() throws DataSetException,
			ConfigurationException, DefinitionClassNotAnnotated {
		return getSurveyFromPublicIdentifier(null);
	}

	/**
	 * A null argument returns only the cache. Otherwise, while the cache is empty, a numeric
	 * identifier is first tried as the survey id and then as businessUid, taking the newest id. A
	 * survey is kept only if its target profile is public. Once a survey is cached, later calls
	 * return it whatever the argument.
	 */
	public Survey getSurveyFromPublicIdentifier(String restExtraParameter)
			throws DataSetException, ConfigurationException,
			DefinitionClassNotAnnotated {
		if (restExtraParameter == null) {
			return publicSurveyCache;
		} else {
			if (publicSurveyCache == null) {
				IDataSet<Survey> ds = Survey.getDataSetInstance();
				Survey survey = null;
				if (NumberUtils.isNumber(restExtraParameter)) {
					// it can be a surveyID
					survey = ds.get(restExtraParameter);
				}
				if (survey == null) {
					// it can be businessUID
					survey = ds.query().equals("businessUid", restExtraParameter).sortBy("id", SortMode.DESCENDING).singleValue();
				}
				if (survey != null) {
					IProfile<IBeanAttributes> profile = ComQuestAPI.getTargetProfile(survey.getTargetId());
					if (!profile.isPublicProfile()) {
						DIFLogger.getLogger().info("Cannot fill survey \"" + survey.getTitle() + "\" without a generated SurveyInstance. " +
								"Only surveys with public profiles are allowed \"ad hoc\" answers!");
						survey = null;
					}
				}
				publicSurveyCache = survey;
			}

			return publicSurveyCache;

		}
	}

	/**
	 * Loads lazily through the fill session's current instance, so in a composite survey this is
	 * the current section rather than the instance named by surveyInstanceID. A DataSetException
	 * is printed and the method returns null.
	 */
	public SurveyInstance getSurveyInstance() throws MissingContextException, RuleGroupException {
		if (surveyInstance == null && surveyInstanceID != null)	{

			try {
				Long currentSurveyInstanceID = getFillSession().getCurrentSurveyInstance().getId();
				surveyInstance = (SurveyInstance) ComQuestRules.getInstance()
						.getSurveyInstanceWithQuestionAnswers(currentSurveyInstanceID).getResult();
			} catch (DataSetException e) {
				e.printStackTrace();
			}
		}

		return(surveyInstance);
	}

	public String getSurveyInstanceIDEncoded() throws MissingContextException, RuleGroupException, CryptoException, UnsupportedEncodingException {
		if(getSurveyInstance() != null) {
			// Encrypts the instance id and URL-encodes it, giving a value usable in links.
			return URLEncoder.encode(ComQuestUtils.getEncrypter().encrypt(getSurveyInstance().getId().toString()), "UTF8");
		}
		return(null);
	}

	/**
	 * Builds the status line: the translated state name, followed by a date range when the survey
	 * has a start date and either end date. The instance's end date takes precedence over the
	 * survey's. The output looks like "<state>  |  <interval>: <start> <to> <end>".
	 */
	public String getSurveyStatus() throws DataSetException, MissingContextException, RuleGroupException {

		SurveyInstance instance = getSurveyInstance();

		StringBuffer buffer = new StringBuffer();

		buffer.append(SurveyStates.getStateTranslations(context.getLanguage()).get(instance.getSurveyState().getId().toString()));

		if (instance.getSurvey().getStartDate() != null && (instance.getEndDate() != null || instance.getSurvey().getEndDate() != null)) {

			DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.LONG, new Locale(context.getLanguage()));

			buffer.append("  |  ");

			buffer.append(stageMessages.get("surveyDateInterval"));
			buffer.append(": ");
			buffer.append(df.format(instance.getSurvey().getStartDate()));
			buffer.append(" ");
			buffer.append(stageMessages.get("surveyDateTo"));
			buffer.append(" ");
			buffer.append(df.format(instance.getEndDate() == null ? instance.getSurvey().getEndDate() : instance.getEndDate()));

		}

		return buffer.toString();

	}

	/**
	 * Subclass hooks for the outcomes decided in init, execute and commonSubmit.
	 */
	protected abstract void handleGenericError();

	protected abstract void handleNotMySurvey() ;
	protected abstract void handleNotMySurveyAndIsBackOfficeUser();
	protected abstract void handleSurveyEnded();
	protected abstract void handleUnauthenticatedUserWithNoDirectAccess();
	protected abstract void handleUnexistentSurveyInstance();

	@Captcha(formName="publicSurveyForm")
	public boolean hasCaptcha() {
		// A captcha is required on the public form only for visitors who are not logged in.
		return !context.getSession().isLogged();
	}

	/**
	 * Runs before execute. It refreshes the fill session, prefills name and email, and checks
	 * security-key access. It then detects public mode and checks ownership, setting the return
	 * destination or parent section. Finally, it publishes titles and texts as stage results.
	 */
	@Init
	public void init() throws MissingContextException, RuleGroupException, IdentityManagerException, DefinitionClassNotAnnotated, DataSetException, ConfigurationException {

		boolean allowAccess = false;

		if (surveyInstanceID != null) {
			// The session is rebuilt on every request that carries an instance id, so it never
			// reuses stale section state.
			getFillSession(true);
		}

		if (StringUtils.isBlank(email) && context.getSession().isLogged()) {
			email = context.getSession().getUser().getEmail();
			name = StringUtils.nvl(StringUtils.nvl(context.getSession().getUser().getName(),context.getSession().getUser().getNick()),context.getSession().getUser().getID());
		}

		// check for direct access by SecurityKey (not anonymous)
    	if (StringUtils.isNotBlank(securityKey) && this.surveyInstanceID != null) {

    		try {
	    		String decodedID = ComQuestUtils.getEncrypter().decrypt(securityKey);
	    		if (decodedID.startsWith(ComQuestUtils.ID_CHECK_KEYWORD)) {
	    			decodedID = decodedID.substring(ComQuestUtils.ID_CHECK_KEYWORD.length());
	    		} else {
	    			decodedID = "INVALID";
	    		}
	    		// Unlike execute, a valid key is refused here when the survey is anonymous and
	    		// already answered.
	    		if (decodedID.equals(StringUtils.toStringOrNull(surveyInstanceID)) && (!isAnswered() || !new Character('Y').equals(getSurveyInstance().getSurvey().getIsAnonymous()))) {
	    			allowAccess = true;
	    		}
			} catch (Exception e) {
	            new BusinessException("Error determining direct access (through encrypted ID) to the requested survey to fill", e)
					.addToExceptionContext("SecurityKey", securityKey)
	                .addToExceptionContext("SurveyInstanceID", surveyInstanceID)
	                .log(LogLevel.WARN);
			}
    	}

		// A public identifier comes from the surveyID parameter, or else from the first REST extra
		// parameter. Finding a public survey grants access and switches to public mode.
		if (!allowAccess && (surveyID != null || StringUtils.isNotBlank(context.getRequest().getRestExtraParameter(1)))) {
			String surveyIdentifier = surveyID != null ? surveyID.toString() : context.getRequest().getRestExtraParameter(1);
			Survey survey = getSurveyFromPublicIdentifier(surveyIdentifier);
			if (survey != null) {
	    		allowAccess = true;
	    		publicSurvey = true;
			}
		} else if (getSurveyInstance() != null && (getSurveyFromPublicIdentifier(getSurveyInstance().getSurveyId().toString()) != null)) {
			publicSurvey = true;
		}

    	if (!allowAccess && (getIsMyOwnSurvey() || (context.getSession().isLogged() && !user.isBackOfficeUser()))) {

		    if (getSurveyInstance() != null && context.getSession().getUser().getID().equals(getSurveyInstance().getProfileInstance().getUserId())) {
				// An anonymous survey that is filled, canceled or closed is treated as not the
				// user's, so its answers cannot be reopened.
				if (getSurveyInstance().getSurvey().getIsAnonymous().equals('Y')  && (getSurveyInstance().getSurveyState().getId().equals(SurveyStates.FILLED.getId()) || getSurveyInstance().getSurveyState().getId().equals(SurveyStates.CANCELED.getId()) || getSurveyInstance().getSurveyState().getId().equals(SurveyStates.CLOSED.getId()))) {
					handleNotMySurvey();
				} else {
					if (!getSurveyInstance().getSurvey().getIsAnonymous().equals('Y')) {
						context.addStageResult("businessProfileName", new ProfileInstanceBusinessNameCalcField(
									SurveyInstance.FK().profileInstance().path()).getValue(getSurveyInstance(), null));
					}
					// check if we are in a survey section and return to parent rendering
					if (getSurveyInstance().getSurvey().getSurvey() != null) {
						SurveyInstance parentSurveyInstance = comQuestDB.getSurveyInstanceDataSet().query()
							.equals(SurveyInstance.FK().survey().ID(), getSurveyInstance().getSurvey().getSurvey().getId().toString())
							.equals(SurveyInstance.FK().profileInstance().ID(), getSurveyInstance().getProfileInstance().getId().toString())
							.singleValue();
						context.addStageResult("returnStage", context.getStage());
						context.addStageResult("returnStageParams", "id=" + parentSurveyInstance.getId());
					} else {
						setReturnDestination();
					}
		        }
		    } else {
		    	handleNotMySurvey();
		    }

    	}

    	// Runs last so that the stage results reflect the access decisions above; it does nothing
    	// after a redirect.
    	initMessagesAndStageResults();

	}

	/**
	 * Publishes titles and texts. With an instance, the title comes from the main instance and the
	 * other texts from the current section. Without an instance, in public mode, the survey's own
	 * fields are used directly.
	 */
	private void initMessagesAndStageResults()
			throws RuleGroupException, MissingContextException,
			DataSetException, DefinitionClassNotAnnotated, ConfigurationException {
		if (!context.hasRedirection() && getSurveyInstance() != null) {

			// always load the main instance title into results
			addCustomizedPropFromSurveyInstanceToResult(getFillSession().getMainSurveyInstance(), "title");
			addCustomizedPropFromSurveyInstanceToResult(getFillSession().getCurrentSurveyInstance(), "description");
			addCustomizedPropFromSurveyInstanceToResult(getFillSession().getCurrentSurveyInstance(), "welcomeText");
			addCustomizedPropFromSurveyInstanceToResult(getFillSession().getCurrentSurveyInstance(), "thankYouMessage");

			if (getFillSession().isCompositeSurvey()) {
				context.addStageResult("sectionIndex", getFillSession().getSectionIndex());
				context.addStageResult("sectionTotal", getFillSession().getSectionTotal());
				context.addStageResult("sectionTitle", getFillSession().getCurrentSurveyInstance().getSurvey().getTitle());
				if (!new Character('Y').equals(getSurveyInstance().getSurvey().getGroupAsOne())) {
					context.addStageResult("sectionSubTitle", getFillSession().getCurrentSurveyInstance().getTitle());
				}
			}

			// On a composite section that is not the last page, both submit labels become "close
			// and next section". Because commonSubmit compares submitAction with these same
			// entries, that button still counts as closing the section.
			if (getFillSession().isCompositeSurvey() && !getFillSession().isLastPage()) {
				stageMessages.put("sendSurvey", stageMessages.get("closeAndNextSection"));
				stageMessages.put("closeSurvey", stageMessages.get("closeAndNextSection"));
				stageMessages.put("anonymousSaveWarning", stageMessages.get("anonymousSectionSaveWarning"));
				stageMessages.put("closeWarning", stageMessages.get("closeSectionWarning"));

				context.addStageResult("submitClass", "next");
			} else {
				context.addStageResult("submitClass", "submit");
			}

		}
		else if (isPublicSurvey() && getSurveyFromPublicIdentifier() != null) {
			Survey survey = getSurveyFromPublicIdentifier();
			context.addStageResult("title", survey.getTitle());
			context.addStageResult("description", survey.getDescription());
			context.addStageResult("welcomeText", survey.getWelcomeText());
			context.addStageResult("thankYouMessage", survey.getThankYouMessage());

			context.addStageResult("submitClass", "submit");
		}
	}

	/**
	 * Creates the answer form for the instance's survey form, binds it to the instance and to this
	 * stage as "survey", and registers it in the context. A null instance leaves surveyForm null.
	 */
	public void initializeSurveyForm(SurveyInstance instance) throws MissingContextException, ConfigurationException, ParameterException, RuleGroupException {
		CustomFormInstance tmpFormInstance = null;

		if (instance != null) {
			tmpFormInstance = CustomFormInstance.newInstance(instance.getSurvey().getForm().getId());
	        tmpFormInstance.setSurveyInstanceID(instance.getId());
	        tmpFormInstance.setStageInstance((IStageInstance)this);
	        tmpFormInstance.setFormName("survey");
	        tmpFormInstance.refreshParameters();
	        tmpFormInstance.addToContext();
		}

		this.surveyForm = tmpFormInstance;
	}

	@Override
	public boolean isAnswered() throws MissingContextException, RuleGroupException {
		// Answered means an instance exists and its state id is not in the comma-separated
		// PENDING_STATES list.
		return (getSurveyInstance() != null && !Arrays.asList(SurveyStates.PENDING_STATES.split(",")).contains(getSurveyInstance().getSurveyState().getId().toString()));
	}

	public boolean isPublicSurvey() {
		return publicSurvey;
	}

	@Override
	public boolean isReadonly() throws MissingContextException, RuleGroupException {
		// Read-only whenever the rules refuse filling for the current instance.
		return !ComQuestRules.getInstance().canFillSurveyInstance(getSurveyInstance());
	}

	protected abstract void setReturnDestination();

    @OnSubmit("survey")
    public ViewObject submit()
			throws ParameterException, DataSetException,
			MissingContextException, RuleGroupException, FlowException,
			ParseException, DefinitionClassNotAnnotated, SQLException,
		PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {
		// Full-page submit of the survey form, returning the view chosen by commonSubmit.
		return commonSubmit();
	}

	@OnAJAXSubmit("survey")
    public Boolean submitAJAX()
			throws ParameterException, DataSetException,
			MissingContextException, RuleGroupException, FlowException,
			ParseException, DefinitionClassNotAnnotated, SQLException,
				PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {
		// The AJAX submit discards the chosen view and always reports true.
		commonSubmit();
		return true;
	}

    @OnSubmit("publicSurveyForm")
    public ViewObject submitPublicSurveyForm() throws MissingContextException, DefinitionClassNotAnnotated, InternalFrameworkException, SQLException, IdentityManagerException, UnsupportedEncodingException, DocumentRepositoryException, RuleGroupException, PropertyVetoException, DataSetException, ConfigurationException, FlowException, ParameterException, ParseException, CryptoException, RGPDException {

    	// The name and email form runs execute, which creates the public instance; on errors the
    	// public welcome is shown again.
    	if (!parameterErrors.hasErrors()) {
    		return execute();
    	} else {
    		return anonymousPublicWelcome;
    	}
    }

    @OnSubmitValidationLogic("survey")
	public void submitValidationLogic() throws ParameterException, MissingContextException, DataSetException, RuleGroupException {

		// Runs only for editable instances; the answers object is built for the current instance
		// inside its own short transaction.
		if (!isReadonly()) {

			ComQuestFactory.getSession().beginTransaction();

            SurveyAnswers surveyAnswers = new SurveyAnswers(getSurveyInstance());

			ComQuestFactory.getSession().getTransaction().commit();

		}

	}

    /**
     * Applies only to a mandatory question with at least one answer. Each option in typeConfig,
     * split on "|||", maps to a parameter "survey_question_<questionId>_<n>_<answerId>", with n
     * counting from 1 and the answer id taken from the first answer. For question 7, three options
     * and answer 15, the names run from survey_question_7_1_15 to survey_question_7_3_15.
     */
    private void validateCheckListMandatory(Question question, List<Answer> answers) throws ParameterException {
		if (!new Character('Y').equals(question.getIsMandatory()) || answers == null || answers.size() <= 0) return;

		IStageInstance stage = (IStageInstance) this;
		Answer answer = answers.get(0);
		int index = 1;
		List<IParameter<?>> parameters = new ArrayList<>();
		for (String optionDef : question.getTypeConfig().split("\\|\\|\\|")) {
			String option[] = optionDef.split("###");
			// get the referenced parameter and mark it with the error
			String parameterId = "survey_question_" + question.getId().toString() + "_" + Integer.toString(index++) +
				"_" + StringUtils.nvl(StringUtils.toStringOrNull(answer.getId()), "");
			IParameter<?> parameter = stage.getParameters().getStageParameters().getParameter(parameterId);
			if (parameter != null) {
				parameters.add(parameter);
			}
		}
		// If no mapped checkbox is true, a single MISSING error is placed on the first existing
		// parameter; earlier errors on all of them are cleared first.
		boolean isAtLeastOneFilled = false;
		for (IParameter<?> parameter : parameters) {
			if (parameter.getValueAsBoolean(context)) {
				isAtLeastOneFilled = true;
				break;
			}
		}
		boolean isFirst = true;
		for (IParameter<?> parameter : parameters) {
			error.discardErrors(parameter.getId());
			if (!isAtLeastOneFilled && isFirst) {
				error.addParameterError(parameter.getId(), new ParameterError(stageMessages.get("checkListMandatoryAtLeastOne"), ParameterErrorType.MISSING));
				isFirst = false;
			}
		}

    }

    /**
     * The public form adds no checks beyond its parameter constraints.
     */
    @OnSubmitValidationLogic("publicSurveyForm")
    public void validatePublicSurveyForm() {

    }

}
