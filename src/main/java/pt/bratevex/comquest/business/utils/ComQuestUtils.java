/*
 * Gathers static helpers: packing and unpacking key=value parameter strings, finding the ComQuest
 * application and its translated messages, and a lazily built encryptor whose output can be
 * URL-encoded. The message manager is taken from the IoC registry when the class initializes,
 * while the application and encryptor are created on first request and cached in static fields.
 */
package pt.bratevex.comquest.business.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.types.EntityNames;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.crypto.IEncryptor;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.crypto.impl.EncryptorBase64Impl;

public class ComQuestUtils {
	
	private static final String 			MESSAGE_SURVEY_STATE_PREFIX = "surveyState";
	
	public static final String 				COM_QUEST_JS_FILE_ID = "comQuest";
	
	public static String					ID_CHECK_KEYWORD = "IDCheck";

	private static IApplication 			application;

	public static final String				END_DATE_EXP_CURRENT_DATE = "currentDate";
	public static final String				END_DATE_EXP_SURVEY_END_DATE = "surveyEndDate";
	public static final String				END_DATE_EXP_SURVEY_START_DATE = "surveyStartDate";
	public static final String				END_DATE_EXP_SURVEY_FIXED_NUMBER = "fixedNumber";
	public static final String				END_DATE_EXP_SURVEY_NULL = "nullValue";
	
	public static final String 				NONE = "none";
	
	public static final String 				FILL_SURVEY_URL_ID = "fillSurveyURL";
	public static final String				FILL_SURVEY_LIST = "listOfSurveysWithFillSurveyURL";

	public static final String 				FILL_SURVEY_NO_AUTHENTICATION_URL_ID = "fillSurveyNoAuthenticationURL";
	public static final String				FILL_SURVEY_NO_AUTHENTICATION_LIST = "listOfSurveysWithFillSurveyNoAuthenticationURL";

	public static final String 				MY_REPORT_LINK = "linkToMyReportStage";
	public static final String 				MY_REPORT_FILE = "linkToMyReportFile";
	public static String 					SECURITY_KEY_PARAMETER = "securityKey";

	private static IEncryptor encrypter = null;

	private static IMessageManager messageManager;
	
	static {
		
		// Runs once at class initialization, so the IoC registry must already provide
		// IMessageManager before any member of this class is first used.
		ComQuestUtils.messageManager = (IMessageManager)DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
	
	}
	
	/**
	 * Parses text shaped like encodeParams output: entries split on commas, each split at '=' into
	 * a key and a URL-decoded value. Example: "title=x+y,id=7" gives {title="x y", id="7"}. Blank
	 * input yields an empty map.
	 */
	public static Map<String, String> decodeParams(String encodedValues) throws UnsupportedEncodingException {
		
		Map<String, String> values = new HashMap<String, String>();
		
		if (StringUtils.isNotBlank(encodedValues)) {
		
			for(String value : encodedValues.split(",")) {
				
				// Limit -1 keeps a trailing empty part, so "k=" becomes key k with an empty value
				// instead of a one-element array.
				String[] items = value.split("=", -1);
				values.put(items[0], URLDecoder.decode(items[1], "UTF-8"));
			
			}
		
		}
		
		return values;
	
	}
	
	/**
	 * Builds key=URL-encoded-value pairs joined by commas in the map's iteration order. Blank
	 * values are dropped unless includeNullValues is set, and then a null value becomes empty.
	 * Example: {a="x y", b=null} gives "a=x+y", or "a=x+y,b=" with the flag. Returns null for a
	 * null map or when no entry qualifies.
	 */
	public static String encodeParams(Map<String, String> values,
			boolean includeNullValues) throws UnsupportedEncodingException,
			CryptoException {
		
		String encodedValues = null;
		
		if (values != null) {
			
			for(Map.Entry<String, String> entry : values.entrySet()) {
				
				if (StringUtils.isNotBlank(entry.getValue()) || includeNullValues) {
					
					String encodedValue = entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8");
					
					// The first qualifying entry starts the string, so no comma leads it.
					if (encodedValues == null)
						encodedValues = "";
					else {

						encodedValues += ",";
					
					}
					encodedValues += entry.getKey() + "=" + encodedValue;
				
				}
			
			}
		
		}
		
		return encodedValues;
	
	}
	
	public static IApplication getApplication() {
			
			if (ComQuestUtils.application == null)
				ComQuestUtils.application = ((IDEMManager)DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class)).getApplication(EntityNames.COMQUEST_APP);
			
			return ComQuestUtils.application;
		
		}
	
	/**
	 * Unlike getTermTranslation, resolves both managers from the registry on every call and
	 * returns the whole message map for the language.
	 */
	public static Map<String, String> getComQuestApplicationMessages(String language) {
		
		IDEMManager demManager = (IDEMManager)DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
		IMessageManager messageManager = (IMessageManager)DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
		
		return messageManager.getMessages(demManager.getApplication(EntityNames.COMQUEST_APP), language);
		
	}
	
	public static synchronized IEncryptor getEncrypter() {
	
		if (ComQuestUtils.encrypter == null) {
			ComQuestUtils.encrypter = new EncryptorBase64Impl();
			ComQuestUtils.encrypter.setSeed("CHANGE_ME_ENCRYPTOR_SEED");
		}
		return ComQuestUtils.encrypter;
		
	}

	public static String getSurveyStateTranslation(String Keyword, String language) {
	
		return getTermTranslation(MESSAGE_SURVEY_STATE_PREFIX, Keyword, language);
	
	}

	/**
	 * The key is the prefix, a dot, then the lowercased id; getSurveyStateTranslation("ACTIVE",
	 * "en") looks up surveyState.active.
	 */
	public static String getTermTranslation(String prefix, String id, String language) {
		
		return ComQuestUtils.messageManager.getMessages(getApplication(), language).get(prefix + "." + id.toLowerCase());
	
	}

	/**
	 * Encrypts with the shared encryptor, then URL-encodes so reserved characters in the encrypted
	 * text survive in a query string.
	 */
	public static synchronized String getURLEncodedEncryptedString(String stringToEncrypt) throws UnsupportedEncodingException, CryptoException {
	
		return URLEncoder.encode(getEncrypter().encrypt(stringToEncrypt), "UTF-8");
	
	}

	public static List<String> getUserRestrictParamsForFilter(String customParams) {
			
		if (StringUtils.isNotBlank(customParams)) {
			
			List<String> params = new ArrayList<String>();
			for (String keyPair : customParams.split(",")) {
				// Keeps the text between the first and second '$' of each comma-separated entry:
				// "p$age,p$role" gives [age, role]. Blank input returns null, not an empty list.
				String withoutIntegratorPrefix = keyPair.split("\\$")[1];
				params.add(withoutIntegratorPrefix);
			}
			
			return params;
			
		}
		
		return null;
		
	}

}
