/*
 * Base for integrators whose id and description come from an IntegratorDefinition annotation. That
 * id, paired with an account ID, selects an AccountIntegrator row, looked up first in
 * ComQuestModelCache and then through the IComQuestService data set taken from the IoC registry.
 * The row's comma-separated key=value parameters are filtered by the subclass's configuration
 * definitions. Profiles for the id are fetched once from CQProfilesManager.
 */
package pt.bratevex.comquest.business.api.impl;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.ComQuestModelCache;
import pt.bratevex.comquest.business.api.annotations.IntegratorDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IIntegrator;
import pt.bratevex.comquest.business.api.interfaces.IIntegratorAccount;
import pt.bratevex.comquest.business.api.interfaces.INewInstanceIntegrator;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.AccountIntegrator;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractIntegratorImpl implements IIntegrator, INewInstanceIntegrator {

	/**
	 * The cache of profiles
	 */
	private Map<String, IProfile<? extends IBeanAttributes>> profiles = null;
	
	/**
	 * Gets a fresh object from internalGetInstance, casts it to IIntegratorAccount and gives it
	 * the account ID; the cast fails unless that method returns an account-capable integrator.
	 */
	@Override
	public IIntegratorAccount getAccountInstance(Long accountID) throws DefinitionClassNotAnnotated, DataSetException {
		IIntegratorAccount accountIntegrator = (IIntegratorAccount)internalGetInstance();
		accountIntegrator.setAccountID(accountID);
		return accountIntegrator;
	}

	/**
	 * Checks ComQuestModelCache first. On a miss it queries for the single row whose account
	 * foreign key equals accountId and whose integratorClassId equals this integrator's id, and
	 * caches a row it finds. Returns null when no row matches. accountId must not be null, since
	 * it is converted with toString.
	 */
	protected AccountIntegrator getAccountIntegrator(Long accountId) throws DataSetException, DefinitionClassNotAnnotated {
		AccountIntegrator accountIntegrator = ComQuestModelCache.getAccountIntegrator(getID(), accountId);
		if (accountIntegrator == null) {			
			IDataSet<AccountIntegrator> ds = getComQuestService().getAccountIntegratorDataSet();
			Query<AccountIntegrator> query = ds.query();
			query.equals(AccountIntegrator.FK().account().ID(), accountId.toString());
			query.equals("integratorClassId", getID());
			accountIntegrator = query.singleValue();
			if (accountIntegrator != null) {
				ComQuestModelCache.addAccountIntegrator(accountId,  accountIntegrator);
			}
		}
		return accountIntegrator;
	}
	
	protected ComQuestRules getComQuestRules() throws MissingContextException, RuleGroupException {
		return ComQuestRules.getInstance();
	}
	
	protected IComQuestService getComQuestService() {
		return (IComQuestService)DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	/**
	 * Parses configurationParams such as "databaseConnectionURL = x, other=1" into trimmed pairs,
	 * then keeps only keys named by getConfigurationDefinitions. With the SQL subclass's keys,
	 * that example yields the URL as "x", username and password mapped to null, and "other"
	 * dropped. Returns an empty map when no AccountIntegrator row exists.
	 */
	protected Map<String, String> getConfigurations(Long accountId) throws DefinitionClassNotAnnotated, DataSetException {
		Map<String,String> configs = new HashMap<String,String>();
		AccountIntegrator accountIntegrator = getAccountIntegrator(accountId);
		if (accountIntegrator != null) {
			// A null parameter string becomes empty, which splits into one empty pair that the
			// length check below skips.
			String confStr = StringUtils.nvl(accountIntegrator.getConfigurationParams(), "");
			String [] configPairs = confStr.split(",");
			Map<String,String> dbConfigs = new HashMap<String,String>();
			for (String pair : configPairs) {
				// A pair with no "=" is skipped; for "a=b=c" only "b" is kept as the value of "a".
				String [] parts = pair.split("=");
				if (parts.length > 1)
					dbConfigs.put(parts[0].trim(), parts[1].trim());
			}			
			for (AttributeDefinition def : getConfigurationDefinitions())
				configs.put(def.getId(), dbConfigs.get(def.getId()));
		}		
		return configs;
	}

	@Override
	public String getDescription() throws DefinitionClassNotAnnotated {
		return getIntegratorDefinition().description();
	}
	
	@Override
	public String getID() throws DefinitionClassNotAnnotated {
		return getIntegratorDefinition().id();
	}

	/**
	 * Looks at the runtime class, then at its direct superclass, so a concrete class can take its
	 * definition from an annotated parent such as AbstractIntegratorSQLDataSetProfiles.
	 */
	private IntegratorDefinition getIntegratorDefinition() throws DefinitionClassNotAnnotated {
		IntegratorDefinition def = this.getClass().getAnnotation(IntegratorDefinition.class);
		if (def == null)
			def = this.getClass().getSuperclass().getAnnotation(IntegratorDefinition.class);
		if (def == null)
			throw new DefinitionClassNotAnnotated(IntegratorDefinition.class, this.getClass());
		return def;
	}

	@Override
	public Map<String, IProfile<? extends IBeanAttributes>> getProfiles() throws DefinitionClassNotAnnotated, ConfigurationException {
		
		// Built once per object; if two profiles share an ID, the later one in the list replaces
		// the earlier.
		if (profiles == null) {
			profiles = new HashMap<String, IProfile<? extends IBeanAttributes>>();
			for (IProfile<? extends IBeanAttributes> profile : CQProfilesManager.getInstance().getIntegratorProfiles(this.getID()))
				profiles.put(profile.getID(), profile);
		}
		return profiles;
	}
	
	/**
	 * Linear search for the first parameter whose key equals paramID; returns null when none
	 * matches.
	 */
	@Override
	public ParameterDefintion getRestrictUserAccessParam(String paramID) {
		for (ParameterDefintion param : getRestrictUserAccessParams()) {
			if (param.getKey().equals(paramID))
				return param;
		}
		return null;
	}
	
}
