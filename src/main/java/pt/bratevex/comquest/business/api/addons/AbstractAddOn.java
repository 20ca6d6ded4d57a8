/*
 * Base class for add-ons that registers, through two abstract hooks run by the constructor, the
 * state changes an add-on reacts to, its type and its parameter definitions. Helpers merge content
 * contributions into string attributes of an answer or survey instance, build attribute maps from
 * business data and business key, and load localized messages. Messages are cached per class in
 * one static map shared by every add-on instance; profile instances are cached per survey instance
 * in a map owned by each add-on object. Because the hooks run inside this constructor, subclass
 * field initializers have not run yet when they execute.
 */
package pt.bratevex.comquest.business.api.addons;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.impl.AbstractProfileInstanceImpl;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractAddOn implements IAddOn {
	
	/**
	 * Keyed by canonical class name, so each add-on class gets one entry whatever the number of
	 * instances; in developer mode getMessages overwrites the entry on every call.
	 */
	private static Map<String, MessageList>						addOnMessages							= Collections.synchronizedMap(new HashMap<String, MessageList>());
	/**
	 * Filled by bindToAction in call order; duplicates are kept, and getActionTimings hands out
	 * this same list rather than a copy.
	 */
	private List<SurveyStateChange>								bindings								= new ArrayList<SurveyStateChange>();
	/**
	 * Subclasses fill this in initializeParameterDefinition; getDeclaredParameters returns the map
	 * itself.
	 */
	protected Map<String, ParameterDefintion>					parameterDefinitions					= new HashMap<String, ParameterDefintion>();
	
	/**
	 * Hits depend on SurveyInstance equality, so an equal instance reuses the profile built for an
	 * earlier one; nothing in this class removes entries.
	 */
	private Map<SurveyInstance, AbstractProfileInstanceImpl<? extends IBeanAttributes>>	profileInstanceCacheBySurveyInstance	= new HashMap<SurveyInstance, AbstractProfileInstanceImpl<? extends IBeanAttributes>>();
	/**
	 * Stays CUSTOM unless a subclass calls defineType from initializeTypeAndActionBinds.
	 */
	private AddOnType											type									= AddOnType.CUSTOM;
	
	public AbstractAddOn() {
		initializeTypeAndActionBinds();
		initializeParameterDefinition();
	}
	
	/**
	 * The cast back to Answer holds because the general overload returns the object it was given;
	 * CSS and JavaScript go to the fixed attributes cssContrib, javaScriptContrib and
	 * javaScriptLibs.
	 */
	protected Answer addContributions(Answer answer,
			String htmlRecipientField, List<SurveyContentContribution> contribs) {
		return (Answer) addContributions(answer, htmlRecipientField, "cssContrib", "javaScriptContrib", "javaScriptLibs", contribs);
	}
	
	/**
	 * Reads the current value of each recipient attribute, appends every contribution's parts in
	 * list order with no separator, and writes the results back onto the same object. A null HTML
	 * or CSS field name skips that part entirely, including the contributions' CSS, but the two
	 * JavaScript field names are used without a null check. With an empty list the fields are
	 * rewritten with their own values, and an attribute that was null becomes an empty string.
	 */
	protected IBeanAttributes addContributions(IBeanAttributes destinationInstance,
			String htmlRecipientField, String cssRecipientField, String javaScriptRecipientField,
			String javaScriptLIBsRecipientField, List<SurveyContentContribution> contribs) {
		StringBuffer htmlContent = new StringBuffer();
		if (htmlRecipientField != null && destinationInstance.getAttributeAsString(htmlRecipientField) != null) {
			htmlContent.append(destinationInstance.getAttributeAsString(htmlRecipientField));
		}
		
		StringBuffer cssContent = new StringBuffer();
		if (cssRecipientField != null && destinationInstance.getAttributeAsString(cssRecipientField) != null) {
			cssContent.append(destinationInstance.getAttributeAsString(cssRecipientField));
		}
		
		StringBuffer javaScriptContent = new StringBuffer();
		// Unlike the HTML and CSS fields, this name is used without checking it for null.
		if (destinationInstance.getAttributeAsString(javaScriptRecipientField) != null) {
			javaScriptContent.append(destinationInstance.getAttributeAsString(javaScriptRecipientField));
		}
		
		List<String> javaScriptLIBs = new ArrayList<String>();
		if (destinationInstance.getAttributeAsString(javaScriptLIBsRecipientField) != null) {
			// Pieces are not trimmed or deduplicated: existing "a,b" plus a contribution with
			// "b,c" gives the list a, b, b, c.
			for (String lib : destinationInstance.getAttributeAsString(javaScriptLIBsRecipientField).split(",")) {
				javaScriptLIBs.add(lib);
			}
		}
		
		for (SurveyContentContribution contrib : contribs) {
			if (contrib.hasHtmlContent()) {
				htmlContent.append(contrib.getHtmlContent());
			}
			
			// Without a CSS field the contributions' CSS is dropped, though HTML is still gathered
			// and, with no HTML field, simply not written.
			if (cssRecipientField != null && contrib.hasCssContent()) {
				cssContent.append(contrib.getCssContent());
			}
			
			if (contrib.hasJavaScriptContent()) {
				javaScriptContent.append(contrib.getJavaScriptContent());
			}
			
			if (contrib.hasJavaScriptLibs()) {
				for (String lib : contrib.getJavaScriptLibs().split(",")) {
					javaScriptLIBs.add(lib);
				}
			}
		}
		
		// Written even when no contribution had HTML, so a null attribute ends up as an empty
		// string.
		if (htmlRecipientField != null) {
			destinationInstance.setAttributeFromString(htmlRecipientField, htmlContent.toString());
		}
		
		if (cssRecipientField != null) {
			destinationInstance.setAttributeFromString(cssRecipientField, cssContent.toString());
		}
		destinationInstance.setAttributeFromString(javaScriptRecipientField, javaScriptContent.toString());
		
		destinationInstance.setAttributeFromString(javaScriptLIBsRecipientField,
				CollectionUtils.listToCommaSeparatedString(javaScriptLIBs));
		return destinationInstance;
	}
	/**
	 * Same as the Answer overload, with the cast justified the same way.
	 */
	protected SurveyInstance addContributions(SurveyInstance surveyInstance,
			String htmlRecipientField, List<SurveyContentContribution> contribs) {
		return (SurveyInstance) addContributions(surveyInstance, htmlRecipientField, "cssContrib", "javaScriptContrib", "javaScriptLibs", contribs);
	}
	
	/**
	 * Fluent, so several bindings can be chained inside initializeTypeAndActionBinds.
	 */
	protected final AbstractAddOn bindToAction(SurveyStateChange stateChange) {
		bindings.add(stateChange);
		return this;
	}
	
	protected final AbstractAddOn defineType(AddOnType type) {
		this.type = type;
		return this;
	}
	
	@Override
	public final List<SurveyStateChange> getActionTimings() {
		return bindings;
	}
	
	protected IComQuestService getComQuestService() {
		// Looked up in the IoC registry on every call rather than stored.
		return (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}
	
	@Override
	public Map<String, ParameterDefintion> getDeclaredParameters() {
		return parameterDefinitions;
	}
	@Override
	public String getDescription(String language) {
		return getMessages(language).get("description");
	}
	
	/**
	 * Business data is parsed first and business-key pairs are added after, so a key present in
	 * both takes the business-key value. Only the text between the first and second dash is used:
	 * "K-a:1,b:2-c:3" yields the segment "a:1,b:2", parsed with "," and ":" as separators, and
	 * "c:3" is ignored.
	 */
	public Map<String, String> getGeneratorAttribs(Answer answer) {
		Map<String, String> attribs = new HashMap<String, String>();
		
		if (StringUtils.isNotBlank(answer.getBusinessData())) {
			attribs.putAll(CollectionUtils.keyValueStringToMap(answer.getBusinessData()));
		}
		
		if (StringUtils.isNotBlank(answer.getBusinessKey()) && answer.getBusinessKey().contains("-")) {
			attribs.putAll(CollectionUtils.keyValueStringToMap(answer.getBusinessKey().split("-", -1)[1], ",", ":"));
		}
		return attribs;
	}
	
	/**
	 * Same logic as the Answer overload, including the rule that business-key pairs override
	 * business-data pairs with the same key.
	 */
	public Map<String, String> getGeneratorAttribs(SurveyInstance surveyInstance) {
		Map<String, String> attribs = new HashMap<String, String>();
		
		if (StringUtils.isNotBlank(surveyInstance.getBusinessData())) {
			attribs.putAll(CollectionUtils.keyValueStringToMap(surveyInstance.getBusinessData()));
		}
		
		if (StringUtils.isNotBlank(surveyInstance.getBusinessKey()) && surveyInstance.getBusinessKey().contains("-")) {
			attribs.putAll(CollectionUtils.keyValueStringToMap(surveyInstance.getBusinessKey().split("-", -1)[1], ",", ":"));
		}
		return attribs;
	}
	
	/**
	 * Loads the class's message list from the message manager when it is not cached, or on every
	 * call in developer mode so edited messages show up. The check and the put are separate steps,
	 * so two threads may both load the list, and the last put wins.
	 */
	public Map<String, String> getMessages(String language) {
		String className = getClass().getCanonicalName();
		MessageList list = addOnMessages.get(className);
		
		if (list == null || DIFStartupConfiguration.getDeveloperMode()) {
			IMessageManager messageManager = (IMessageManager) DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
			list = messageManager.collectEntityMessagesFromRepository(this.getClass());
			addOnMessages.put(className, list);
		}
		return list.getMessages(language);
	}
	
	/**
	 * The parameters of the survey instance's profile instance, which is cached per survey instance.
	 */
	public Map<String, String> getProfileAttribs(SurveyInstance surveyInstance)
			throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException, SQLException,
			PropertyVetoException, ConfigurationException {
		Map<String, String> profileAttribs = new HashMap<String, String>();
		// Copying into a new HashMap means callers can change the result without touching the map
		// held by the cached profile instance.
		profileAttribs.putAll(getProfileInstance(surveyInstance).getParameters());
		return profileAttribs;
	}
	
	protected AbstractProfileInstanceImpl<? extends IBeanAttributes> getProfileInstance(SurveyInstance surveyInstance)
			throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException, SQLException,
			PropertyVetoException, ConfigurationException {
		// On a miss, queries the profile instance by id joined with its account profile, then asks
		// ComQuestAPI for the profile class by its id and builds an instance from the account id
		// and the stored parameter list.
		if (profileInstanceCacheBySurveyInstance.get(surveyInstance) == null) {
			IComQuestService dbService = (IComQuestService) DIFIoCRegistry.getRegistry()
					.getImplementation(IComQuestService.class);
			
			ProfileInstance profileInstanceDB = dbService.getProfileInstanceDataSet().query()
					.equals("id", surveyInstance.getProfileInstance().getId().toString())
					.addJoin(ProfileInstance.FK().accountProfile(), JoinType.NORMAL).singleValue();
			profileInstanceCacheBySurveyInstance.put(surveyInstance,
					(AbstractProfileInstanceImpl) ComQuestAPI.getProfile(profileInstanceDB.getAccountProfile().getProfileClassId())
							.getInstance(profileInstanceDB.getAccountProfile().getAccount().getId(), profileInstanceDB
									.getParameterList()));
		}
		// Later calls for an equal survey instance return this cached object without querying the
		// database.
		return profileInstanceCacheBySurveyInstance.get(surveyInstance);
	}
	
	@Override
	public String getTitle(String language) {
		return getMessages(language).get("title");
	}
	
	@Override
	public final AddOnType getType() {
		return type;
	}
	
	/**
	 * Called from the constructor after initializeTypeAndActionBinds.
	 */
	protected abstract void initializeParameterDefinition();
	protected abstract void initializeTypeAndActionBinds();
	
	/**
	 * Must be called straight from the misused method; any helper in between shifts which method
	 * name is logged.
	 */
	protected void reportBadUsage() {
		// Index 0 is getStackTrace, 1 is this method, 2 is the caller
		DIFLogger
				.getLogger()
				.warn("[COMQUEST] AddOn: Bad usage of \"" + getClass().getSimpleName() + "\" ("
						+ Thread.currentThread().getStackTrace()[2].getMethodName() + ")");
	}
}
