/*
 * Loads one Target by id in its constructor and swaps the given profile for the instance belonging
 * to the target's account. It then derives from that target maps of filters and generators keyed
 * by class id, a combined list of attribute definitions, and a per-filter parameter cache. The
 * constructor opens and ends its own Hibernate transaction only when none is already active. The
 * maps and the cache are built on first use and never rebuilt. The generator map depends on
 * filterSurveyID and filterSurveyReportID at that moment, so both setters must run before
 * getTargetGenerators or getAttributeDefinitions is first called.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilterAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractTargetImpl<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, ProfileInstanceClass extends IProfileInstance<ProfileBusinessClass>>
		implements ITargetInstance<ProfileBusinessClass, ProfileClass, ProfileInstanceClass> {

	/**
	 * Computed once in the constructor and not updated afterwards.
	 */
	protected Boolean hasFilters = false;
	protected ProfileClass profile;
	protected Target target;
	/**
	 * Keyed by filter class id; filled on the first call to getFilterParametersCache.
	 */
	private Map<String, Map<Integer, List<FilterParameter>>> filterParametersCache;
	private Map<String, TargetFilter> targetFiltersMap;
	private Map<String, TargetGenerator> targetGeneratorsMap;
	/**
	 * Together with filterSurveyReportID, this selects which generators getTargetGenerators keeps.
	 */
	private Long filterSurveyID;
	private Long filterSurveyReportID;


	public AbstractTargetImpl(ProfileClass profile, Long targetID) throws DataSetException, DefinitionClassNotAnnotated {
		Session session = ComQuestFactory.getSession();

		// Commit and rollback below apply only when this constructor started the transaction, so a
		// caller's transaction is left untouched.
		boolean wasOpen = (session.getTransaction() != null && session.getTransaction().isActive());
		if (!wasOpen) {
			session.beginTransaction();
		}

		try {
		// A provisional value; it is replaced below by the instance for the target's account.
		this.profile = profile;

		IComQuestService db = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

		Query<Target> queryForTargetDefinition = db.getTargetDataSet().query();
		// The join brings in the account profile and its account, whose id is read below.
		queryForTargetDefinition.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		// A null targetID throws a NullPointerException here, before any query runs.
		queryForTargetDefinition.equals("id", targetID.toString());

		this.target = queryForTargetDefinition.singleValue();
		// Touching both collections loads them while the transaction is open, so later map
		// building can read them.
		this.target.getTargetFilters().isEmpty();
		this.target.getTargetGenerators().isEmpty();
		// Unchecked cast: the account instance is assumed to be of the profile's own class.
		this.profile = (ProfileClass) this.profile.getAccountInstance(this.target.getAccountProfile().getAccount().getId());

		hasFilters = !getTarget().getTargetFilters().isEmpty();

		if (!wasOpen) {
			session.getTransaction().commit();
		}
		} finally {
			// Rolls back only if an exception skipped the commit; after a commit the transaction
			// is no longer active.
			if (!wasOpen && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
		}
	}


	@Override
	public Account getAccount() {
		return getTarget().getAccountProfile().getAccount();
	}


	@Override
	public AccountProfile getAccountProfile() {
		return getTarget().getAccountProfile();
	}


	@Override
	public Collection<AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		// The profile's definitions come first, then each selected filter's, then each selected
		// generator's. Duplicates are not removed, and every filter and generator name must exist
		// in the profile's maps.
		List<AttributeDefinition> list = new ArrayList<AttributeDefinition>();

		list.addAll(getProfile().getAttributeDefinitions());

		for (String filterName : getTargetFilters().keySet()) {
			list.addAll(getProfileFilters().get(filterName).getAttributeDefinitions().values());
		}

		for (String generatorName : getTargetGenerators().keySet()) {
			list.addAll(getProfileGenerators().get(generatorName).getAttributeDefinitions().values());
		}

		return list;
	}


	@Override
	public Map<String, Map<Integer, List<FilterParameter>>> getFilterParametersCache()
			throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException {
		if (filterParametersCache == null) {
			filterParametersCache = new HashMap<String, Map<Integer, List<FilterParameter>>>();

			for (TargetFilter targetFilter : getTargetFilters().values()) {
				// Each stored parameter list is parsed first with null to create the
				// account-specific filter instance. It is then parsed again against that
				// instance's declared parameters, and that second result is what gets cached.
				IProfileFilterAccount profileFilter = getProfileFilters().get(targetFilter.getFilterClassId()).getInstance(getProfile().getAccountInstance(getAccount().getId()),
						FilterParameter.parameterListToList(targetFilter.getParameterList(), null));

				filterParametersCache.put(targetFilter.getFilterClassId(), FilterParameter.parameterListToList(targetFilter.getParameterList(), profileFilter.getParameters()));
			}
		}
		return filterParametersCache;
	}


	public Long getFilterSurveyID() {
		return filterSurveyID;
	}


	@Override
	public void setFilterSurveyID(Long filterSurveyID) {
		this.filterSurveyID = filterSurveyID;
	}


	public Long getFilterSurveyReportID() {
		return filterSurveyReportID;
	}


	@Override
	public void setFilterSurveyReportID(Long filterSurveyReportID) {
		this.filterSurveyReportID = filterSurveyReportID;
	}


	public Boolean getHasFilters() {
		return hasFilters;
	}


	public ProfileClass getProfile() {
		return profile;
	}


	@Override
	public Map<String, IProfileFilter<ProfileBusinessClass, IProfile<ProfileBusinessClass>, ProfileBusinessClass>> getProfileFilters() throws DefinitionClassNotAnnotated, ConfigurationException {
		return profile.getFilters();
	}


	@Override
	public Map<String, IProfileGenerator<ProfileBusinessClass, IProfile<ProfileBusinessClass>, ? extends IBeanAttributes>> getProfileGenerators() throws DefinitionClassNotAnnotated, ConfigurationException {
		return getProfile().getGenerators();
	}


	public Target getTarget() {
		return target;
	}


	@Override
	public Map<String, TargetFilter> getTargetFilters() {
		// Built once from the target's filters; if two share a class id, the last one read wins.
		if (targetFiltersMap == null) {
			targetFiltersMap = new HashMap<String, TargetFilter>();

			for (TargetFilter filter : getTarget().getTargetFilters()) {
				targetFiltersMap.put(filter.getFilterClassId(), filter);
			}
		}

		return targetFiltersMap;
	}


	@Override
	public Map<String, TargetGenerator> getTargetGenerators() {
		// Built once, so later changes to the survey filters do not alter an existing map.
		if (targetGeneratorsMap == null) {
			targetGeneratorsMap = new HashMap<String, TargetGenerator>();

			for (TargetGenerator generator : getTarget().getTargetGenerators()) {
				// A generator without a survey or report yields a null id, which the matching rule
				// below treats as a value of its own.
				Long generatorSurveyID = (generator.getSurvey() == null) ? null : generator.getSurvey().getId();
				Long generatorSurveyReportID = (generator.getSurveyReport() == null) ? null : generator.getSurveyReport().getId();

				boolean shouldProcess = true;

				// A generator is kept only if its survey id equals the filter or both are null.
				// With filter 5, a generator on survey 5 passes; one on survey 7 or with no survey
				// fails. With a null filter, only generators without a survey pass.
				shouldProcess = shouldProcess && ((filterSurveyID == null && generatorSurveyID == null) || (filterSurveyID != null && filterSurveyID.equals(generatorSurveyID)));
				shouldProcess = shouldProcess && ((filterSurveyReportID == null && generatorSurveyReportID == null) || (filterSurveyReportID != null && filterSurveyReportID.equals(generatorSurveyReportID)));

				if (shouldProcess) {
					// Keyed by generator class id; a later generator with the same id replaces an
					// earlier one.
					targetGeneratorsMap.put(generator.getGeneratorClassId(), generator);
				}
			}
		}

		return targetGeneratorsMap;
	}
}
