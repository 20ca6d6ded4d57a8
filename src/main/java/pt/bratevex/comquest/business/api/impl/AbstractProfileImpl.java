/*
 * Base implementation of a profile type: it binds DIF users to per-account profile instances,
 * keeps the matching ProfileInstance rows in the ComQuest data sets, and hands out instance
 * objects configured for an account. The binding path runs attemptUserBind for all accounts, then
 * attemptUserBind for one account, then bindToUser, which calls createOrUpdate to write the row
 * and getInstance to return the configured instance. Profile id, description, integrator and
 * visibility come from the ProfileDefinition annotation on the concrete class. Filters,
 * generators, LOVs and the parent integrator are looked up once per object and kept in fields.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.ComQuestModelCache;
import pt.bratevex.comquest.business.api.annotations.ProfileDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IIntegrator;
import pt.bratevex.comquest.business.api.interfaces.ILOVProfile;
import pt.bratevex.comquest.business.api.interfaces.INewInstanceProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Subclasses supply internalGetInstance, getParameterKeys, getConfigurationDefinitions and
 * hasAutoBindToUserCapability, and must carry a ProfileDefinition annotation themselves or on
 * their direct superclass.
 */
public abstract class AbstractProfileImpl<T extends IBeanAttributes> implements IProfile<T>, INewInstanceProfile {
	
	/**
	 * Built on the first getFilters call and reused afterwards; null means not yet loaded.
	 */
	private Map<String, IProfileFilter<T, IProfile<T>, T>>   filters		 = null;
	/**
	 * Built on the first getGenerators call and reused afterwards; null means not yet loaded.
	 */
	private Map<String, IProfileGenerator<T, IProfile<T>, ? extends IBeanAttributes>> generators = null;
	/**
	 * Built on the first getLOVs call and reused afterwards; null means not yet loaded.
	 */
	private Map<String, ILOVProfile<T, IProfile<T>>>	   lovs 		 = null;
	/**
	 * Resolved on the first getParentIntegrator call from the annotation's integratorId.
	 */
	private IIntegrator										parentIntegrator = null;
	
	/**
	 * Tries to bind the user in every account and returns true only if every account's bind
	 * succeeded; it returns true when there are no accounts.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean attemptUserBind(IDIFUser difUser) throws DefinitionClassNotAnnotated,
	 													    IdentityManagerException, DataSetException, 
	 													    SQLException, PropertyVetoException, 
	 													    ConfigurationException {
		
		IComQuestService 	db 	  				   = getComQuestService();
		// A transaction that is already active belongs to the caller, so this method begins and
		// commits one only when none was active.
		boolean			 	hadTrasactionOpen  = ComQuestFactory.getSession().getTransaction().isActive();
		boolean			 	result		      = true;
		Query<Account>      query;
		
		if (!hadTrasactionOpen)
			ComQuestFactory.getSession().beginTransaction();
		
		query    = (Query<Account>) db.getAccountDataSet().query();
		
		for (Account account : query.asList()) {
			
			// The bind runs before the && below, so every account is still attempted after an
			// earlier account has failed.
			boolean   success        = ((IProfileAccount) getAccountInstance(account.getId())).attemptUserBind(account.getId(), difUser);
			
			result = result && success;
		}
		
		if (!hadTrasactionOpen)
			ComQuestFactory.getSession().getTransaction().commit();
		
		return result;
	}
	
	@Override
	public boolean attemptUserBind(Long accountID, IDIFUser difUser) throws DefinitionClassNotAnnotated,
	 													                    IdentityManagerException, DataSetException, 
	 													                    SQLException, PropertyVetoException, 
	 													                    ConfigurationException {
		
		// Profiles without auto-bind capability never bind, and the method reports false without
		// touching the data.
		if (!hasAutoBindToUserCapability())
			return false;
		
		Map<String, String>     params  = new HashMap<String, String>();
	 
		// Every parameter key must be present as a user attribute. If any key is missing the
		// method returns false before anything is written, so no partial parameter map is ever
		// stored.
		for (String key : getParameterKeys()) {
			
		    if (difUser.getAttribute(key) == null)
		    	return false;
		    
		    params.put(key, difUser.getAttribute(key).toString());
		}
		
		// True when bindToUser returns an instance, which requires an account profile for this
		// account and profile id.
		return bindToUser(accountID, difUser, params) != null;
	}
	
	@Override
	public IProfileInstance<T> bindToUser(Long accountID, IDIFUser difUser, Map<String, String> attributes) throws DefinitionClassNotAnnotated,
																																 IdentityManagerException, DataSetException, 
																																 SQLException, PropertyVetoException, 
																																 ConfigurationException {
		AccountProfile	  accountProfile;
		IProfileInstance<T>  result;
		
		accountProfile = getAccountProfile(accountID);
		result         = null;
		
		// With no account profile configured, nothing is written and null is returned.
		if (accountProfile!=null) {
		
			boolean hadTrasactionOpen   = ComQuestFactory.getSession().getTransaction().isActive();
			
			if (!hadTrasactionOpen)
				ComQuestFactory.getSession().beginTransaction();
			
			// Copying the attributes into a TreeMap passes them to keyValueMapToString in
			// ascending key order, so {b=2, a=1} and {a=1, b=2} give the same stored parameter
			// list. getProfileInstance normalises its input the same way before matching.
			createOrUpdate(getAccountProfile(accountID), difUser, CollectionUtils.keyValueMapToString(new TreeMap<String, String>(attributes)), null, null);
			
			if (!hadTrasactionOpen)
				ComQuestFactory.getSession().getTransaction().commit();
			
			result = getInstance(accountID, difUser);
		}
		
		return result;
	}
	
	/** Doubles single quotes so the value can be embedded in an SQL string literal. */
	private static String escapeSQLLiteral(String value) {
		
		return (value == null) ? null : value.replace("'", "''");
	}
	
	/**
	 * Finds the row for this account profile and either inserts a new one or updates the existing
	 * one when its fields differ. It returns the row as inserted, as updated, or unchanged.
	 */
	protected ProfileInstance createOrUpdate(AccountProfile accountProfile, IDIFUser user, String parameterList, String businessName, String businessData) throws DataSetException {
		
		IDataSet<ProfileInstance> ds 				  = getComQuestService().getProfileInstanceDataSet();
		Query<ProfileInstance> 	  query 			  = ds.query();
		ProfileInstance			  profileInstance 	  = null;
		StringBuffer			  expressionBuffer    = null;
		
		// The search is always limited to rows of this account profile.
		query.equals(ProfileInstance.FK().accountProfile().ID(), accountProfile.getId().toString());
		
		// With a user, a row matches when either its user id or its parameter list equals the
		// given values, so a user whose parameters changed still finds their old row. Both values
		// go through escapeSQLLiteral before they are placed in the raw SQL filter.
		if (user != null) {
			expressionBuffer  = new StringBuffer();
			
			expressionBuffer.append("(user_id = '" + escapeSQLLiteral(user.getID()));
			expressionBuffer.append("' or parameter_list = '" + escapeSQLLiteral(parameterList));
			expressionBuffer.append("')");
			
			query.addFilter(new Filter(FilterType.SQL, expressionBuffer.toString()));
		}
		else
			query.equals("parameterList", parameterList);
		
		// singleValue expects at most one row to match both the account profile and the OR
		// condition.
		profileInstance = (ProfileInstance) query.singleValue();
		
		if (profileInstance == null) {
			
			profileInstance = new ProfileInstance();
			profileInstance.setAccountProfile(accountProfile);
			profileInstance.setParameterList(parameterList);
			profileInstance.setBusinessName(businessName);
			profileInstance.setBusinessData(businessData);
			
			if (user!=null)
				profileInstance.setUserId(user.getID());
					
			profileInstance = ds.insert(profileInstance);
		}
		else {
			String userID		= (user==null) ? null : user.getID();
			// The row is left alone only when the parameter list, user id, business name and
			// business data all already match. A null business name or data counts as equal to an
			// empty one.
			boolean upToDate    = StringUtils.nvl(parameterList, "").equals(profileInstance.getParameterList());
			
			upToDate  = upToDate && 
					    ( ( userID == null && profileInstance.getUserId() == null ) ||
						  StringUtils.nvl(userID, "").equals(profileInstance.getUserId()) );
			upToDate  = upToDate && StringUtils.nvl(profileInstance.getBusinessName(), "").equals(StringUtils.nvl(businessName, ""));
			upToDate  = upToDate && StringUtils.nvl(profileInstance.getBusinessData(), "").equals(StringUtils.nvl(businessData, ""));
			
			if (!upToDate) {
				profileInstance.setParameterList(parameterList);
				profileInstance.setBusinessName(businessName);
				profileInstance.setBusinessData(businessData);
				
				// With a null user the stored user id is kept as it is rather than cleared.
				if (user!=null)
					profileInstance.setUserId(user.getID());
				
				profileInstance = ds.update(profileInstance);
			}
		}
					
		return profileInstance;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public IProfileAccount<T> getAccountInstance(Long accountID) throws DefinitionClassNotAnnotated, DataSetException {
		
		// The object from internalGetInstance is cast to the account view and given the account
		// id.
		IProfileAccount<T> accountProfile = (IProfileAccount<T>) internalGetInstance();
		
		accountProfile.setAccountID(accountID);
		
		return accountProfile;
	}
	
	protected AccountProfile getAccountProfile(Long accountId) throws DataSetException, DefinitionClassNotAnnotated {
		
		// The model cache is checked first. Only found rows are added to it, so an account with no
		// profile is queried again on each call.
		AccountProfile accountProfile = ComQuestModelCache.getAccountProfile(getID(), accountId);
		
		if (accountProfile == null) {
			IDataSet<AccountProfile>  ds 	 		= getComQuestService().getAccountProfileDataSet();
			Query<AccountProfile> 	  query 		= ds.query();
			
			query.equals(AccountProfile.FK().account().ID(), accountId.toString());
			// The account profile row is keyed by both the account and this profile's annotation
			// id.
			query.equals("profileClassId", getID());
			
			accountProfile = query.singleValue();
			
			if (accountProfile != null)
				ComQuestModelCache.addAccountProfile(accountId, accountProfile);
		}
		
		return accountProfile;
	}
	
	@Override
	public AttributeDefinition getAttributeDefinition(final String attributeID) {
		
		// Linear search by id; returns null when no definition matches or the id is absent.
		for (AttributeDefinition attributeDefinition : getAttributeDefinitions()) {
			
			if (attributeDefinition.getId().equals(attributeID))
				return attributeDefinition;
		}
		
		return null;
	}
	
	protected AttributeDefinition getAttributeDefinitionObject(String id, String description, Class<?> type) {
		return new AttributeDefinition(id, description, type);
	}
	
	@Override
	public List<AttributeDefinition> getAttributeDefinitions() {
		
		// Subclasses override getCGAttributeDefinitions; the base version returns null, and
		// getAttributeDefinition iterates this list.
		return getCGAttributeDefinitions();
	}
	
	protected List<AttributeDefinition> getCGAttributeDefinitions() {
		
		return null;
	}
	
	protected ComQuestRules getComQuestRules() throws MissingContextException, RuleGroupException {
		
		return ComQuestRules.getInstance();
	}
	
	protected IComQuestService getComQuestService() {
		
		return (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}
	
	/**
	 * Parses the account profile's "key=value" list separated by commas. It returns one entry per
	 * configuration definition, with null for keys that are not configured, and an empty map when
	 * the account has no profile.
	 */
	protected Map<String, String> getConfigurations(Long accountId) throws DefinitionClassNotAnnotated, DataSetException {
		
		Map<String, String>   configs = new HashMap<String, String>();
		AccountProfile        accountProfile;
		
		accountProfile = getAccountProfile(accountId);
		
		if (accountProfile != null) {
			
			String 				 configPairs[] = StringUtils.nvl(accountProfile.getConfigurationParams(), "").split(",");
			Map<String, String>  dbConfigs     = new HashMap<String, String>();
			String[]             pair;
			
			for (String configPair : configPairs) {
				
				// For "a = 1, b" the pair "a = 1" gives a → "1" after trimming, while "b" has no
				// '=' and is skipped. For "x=y=z" only "y" is kept as the value.
				pair = configPair.split("=");
				
				if (pair.length > 1)
					dbConfigs.put(pair[0].trim(), pair[1].trim());
			}
			
			for (AttributeDefinition def : getConfigurationDefinitions())
				configs.put(def.getId(), dbConfigs.get(def.getId()));
		}
		
		return configs;
	}
	
	@Override
	public String getDescription() throws DefinitionClassNotAnnotated {
		
		return getProfileDefinition().description();
	}
	
	@Override
	public Map<String, IProfileFilter<T, IProfile<T>, T>> getFilters() throws DefinitionClassNotAnnotated, ConfigurationException {
		
		if (filters == null) {
			
			filters = new HashMap<String, IProfileFilter<T,IProfile<T>,T>>();
			
			// Only active filters are kept, keyed by their id; a later filter with the same id
			// replaces an earlier one.
			for (IProfileFilter filter : CQProfilesManager.getInstance().getProfileFilters(getID())) {
				
				if (filter.isActive())
					filters.put(filter.getID(), filter);
			}
		}
		
		return filters;		
	}
	
	@Override
	public Map<String, IProfileGenerator<T, IProfile<T>, ? extends IBeanAttributes>> getGenerators() throws DefinitionClassNotAnnotated, ConfigurationException {
		
		if (generators == null) {
			
			generators = new HashMap<String, IProfileGenerator<T,IProfile<T>,? extends IBeanAttributes>>();
		
			// Same rule as getFilters: only active generators are kept, keyed by id.
			for (IProfileGenerator generator : CQProfilesManager.getInstance().getProfileGenerators(getID())) {
				
				if (generator.isActive())
					generators.put(generator.getID(), generator);
			}
		}
		
		return generators;
	}
	
	@Override
	public String getID() throws DefinitionClassNotAnnotated {
		
		return getProfileDefinition().id();
	}
	
	@Override
	public IProfileInstance<T> getInstance(Long accountID, IDIFUser user) throws DefinitionClassNotAnnotated,
			IdentityManagerException, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		
		// Each parameter key is read from the user's attributes; missing attributes become null
		// values rather than being skipped.
		Map<String, String> 		 params 	= new HashMap<String, String>();
		
		for (String parameterKey : getParameterKeys()) {
			
			params.put(parameterKey, StringUtils.toStringOrNull(user.getAttribute(parameterKey)));
		}
		
		return getInstance(accountID, params);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public IProfileInstance<T> getInstance(Long accountID, Map<String, String> businessKeyValues) throws DefinitionClassNotAnnotated,
			                                                                                              IdentityManagerException, DataSetException,
																								          SQLException, PropertyVetoException, 
																								          ConfigurationException {
		
		IProfileInstance<T>   	    instance;
		
		instance = (IProfileInstance<T>) internalGetInstance();
		instance.setAccountID(accountID);
		
		// The keys come from the instance itself, so extra entries in businessKeyValues are
		// ignored and absent keys are stored as null.
		for (String parameterKey : instance.getParameterKeys())
			instance.getParameters().put(parameterKey, businessKeyValues.get(parameterKey));
		
		// updateProfileInstance runs once the account and parameters are set, since it depends on
		// both.
		instance.updateProfileInstance();
		
		return instance;
	}
	
	@Override
	public IProfileInstance<T> getInstance(Long accountID, String businessKeyValues) throws DefinitionClassNotAnnotated, IdentityManagerException, 
																						   DataSetException, SQLException, PropertyVetoException, 
																						   ConfigurationException {
		
		// The string is parsed into a key/value map and resolved like the map overload.
		return getInstance(accountID, CollectionUtils.stringToKeyValueMap(businessKeyValues));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public IProfileInstance<T> getInstance(Long accountID, T businessObject) throws DefinitionClassNotAnnotated, IdentityManagerException, 
																					DataSetException, SQLException, PropertyVetoException, 
																					ConfigurationException {
		
		AbstractProfileInstanceImpl<T> instance;
		
		instance = (AbstractProfileInstanceImpl<T>) internalGetInstance();
		instance.setAccountID(accountID);
		instance.setBusinessObject(businessObject);
		// Unlike the map overloads, the instance is driven by the business object rather than by
		// parameter values.
		instance.updateProfileInstance();
		
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public IProfileInstance<T> getInstance(Long accountID, T businessObject, ProfileInstance profileInstance) throws DefinitionClassNotAnnotated, IdentityManagerException, DataSetException {
		
		AbstractProfileInstanceImpl<T> instance;
		
		instance = (AbstractProfileInstanceImpl<T>) internalGetInstance();
		instance.setAccountID(accountID);
		instance.setBusinessObject(businessObject);
		// The given row is set as the instance's cache and updateProfileInstance is not called, so
		// a caller that already holds the row avoids another lookup.
		instance.setProfileInstanceCache(profileInstance);
		
		return instance;
	}
	
	@Override
	public Map<String, ILOVProfile<T, IProfile<T>>> getLOVs() throws DefinitionClassNotAnnotated, ConfigurationException {
		
		if (lovs == null) {
			
			lovs = new HashMap<String, ILOVProfile<T,IProfile<T>>>();
			
			// Same rule as getFilters: only active LOVs are kept, keyed by id.
			for (ILOVProfile lov : CQProfilesManager.getInstance().getProfileLOVs(getID())) {
				
				if (lov.isActive())
					lovs.put(lov.getID(), lov);
			}
		}
		
		return lovs;		
	}
	
	@Override
	public IIntegrator getParentIntegrator() throws DefinitionClassNotAnnotated, ConfigurationException {
		
		if (parentIntegrator == null)
			parentIntegrator = ComQuestAPI.getIntegrator(getProfileDefinition().integratorId());
			
		return parentIntegrator;
	}
	
	private ProfileDefinition getProfileDefinition() throws DefinitionClassNotAnnotated {
		
		// The concrete class is checked first, then its direct superclass only; an annotation
		// further up the hierarchy is not found and the exception is thrown.
		ProfileDefinition def = getClass().getAnnotation(ProfileDefinition.class);
		
		if (def == null) {
			
			def = getClass().getSuperclass().getAnnotation(ProfileDefinition.class);
		}
		
		if (def == null)
			throw new DefinitionClassNotAnnotated(ProfileDefinition.class, getClass());
		
		return def;
	}
	
	public ProfileInstance getProfileInstance(Long accountProfileID, String parameterList) throws DefinitionClassNotAnnotated, DataSetException {
		
		IDataSet<ProfileInstance> ds 		= getComQuestService().getProfileInstanceDataSet();
		Query<ProfileInstance> 	  query 	= ds.query();
		
		// The property path is built from AccountProfile's simple name with its first letter
		// lowered, giving "accountProfile.id".
		query.equals(StringUtils.toLowerFirstChar(AccountProfile.class.getSimpleName()) + ".id", accountProfileID.toString());
		
		// The parameter list is parsed and re-serialised in sorted key order so it matches the
		// form written by bindToUser, whatever order the caller's string used.
		TreeMap<String, String> sortedMap = new TreeMap<String, String>(CollectionUtils.stringToKeyValueMap(parameterList));
		query.equals("parameterList".toString(), CollectionUtils.keyValueMapToString(sortedMap));
		
		return query.singleValue();
	}
	
	@Override
	public final ITargetInstance<T, IProfile<T>, IProfileInstance<T>> getSurveyTargetInstance(Long surveyID) throws DataSetException {
		
		Survey survey = getComQuestService().getSurveyDataSet().get(surveyID.toString());
		
		// DataSetException passes through unchanged. Any other failure, including a missing survey
		// or target that raises a NullPointerException here, is wrapped in a DataSetException.
		try {
			return getTargetInstance(survey.getTarget().getId());
		} catch (DataSetException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSetException(e);
		}
	}
	
	@Override
	public boolean isPublicProfile() throws DefinitionClassNotAnnotated {
		
		// Read from the isPublic element of the ProfileDefinition annotation.
		return getProfileDefinition().isPublic();
	}

}
