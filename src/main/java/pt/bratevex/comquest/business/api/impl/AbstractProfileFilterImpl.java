/*
 * Base for profile filters whose id, description and owning profile id come from a
 * FilterDefinition annotation on the class or its direct superclass. getInstance turns the filter
 * into a per-account instance through internalGetInstance. getLOVs and getProfile fetch related
 * objects from CQProfilesManager by those ids. The query-validation hooks do nothing by default,
 * so subclasses opt in.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.annotations.FilterDefinition;
import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.ILOVProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.INewInstanceFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilterAccount;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractProfileFilterImpl<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, T extends IBeanAttributes> implements IProfileFilter<ProfileBusinessClass, ProfileClass, T>, INewInstanceFilter {

	/**
	 * Filled lazily by getLOVs and reused afterwards; keyed by each LOV's own ID.
	 */
	private Map<String, ILOVProfileFilter<T, ProfileBusinessClass, IProfileFilter<ProfileBusinessClass, IProfile<ProfileBusinessClass>, T>>> lovs = null;

	protected AttributeDefinition getAttributeDefinitionObject(String id, String description, Class<?> type) {
		return new AttributeDefinition(id, description, type);		
	}

	@Override
	public Map<String, AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated, SQLException,
	PropertyVetoException, DataSetException, ConfigurationException {
		return getCGAttributeDefinitions();
	}

	/**
	 * Returns null here, so getAttributeDefinitions yields null unless a subclass overrides one of
	 * the two.
	 */
	protected Map<String, AttributeDefinition> getCGAttributeDefinitions() {
		return null;
	}

	protected IComQuestService getComQuestService() {
		return (IComQuestService)DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	@Override
	public String getDescription() throws DefinitionClassNotAnnotated {
		return getFilterDefinition().description();
	}

	/**
	 * Checks the runtime class, then its direct superclass; throws DefinitionClassNotAnnotated
	 * when neither carries FilterDefinition.
	 */
	private FilterDefinition getFilterDefinition() throws DefinitionClassNotAnnotated {
		FilterDefinition def = this.getClass().getAnnotation(FilterDefinition.class);
		if (def == null)
			def = this.getClass().getSuperclass().getAnnotation(FilterDefinition.class);
		if (def == null)
			throw new DefinitionClassNotAnnotated(FilterDefinition.class, this.getClass());
		return def;
	}

	@Override
	public String getID() throws DefinitionClassNotAnnotated {
		return getFilterDefinition().id();
	}

	/**
	 * Needs an override of internalGetInstance, since the base version throws. The new object must
	 * implement IProfileFilterAccount for the cast, and it receives the given account and
	 * parameter map as they are.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public IProfileFilterAccount<ProfileBusinessClass, IProfileAccount<ProfileBusinessClass>, T> getInstance(
			IProfileAccount<ProfileBusinessClass> profileAccount, Map<Integer, List<FilterParameter>> parameters) {
		IProfileFilterAccount<ProfileBusinessClass, IProfileAccount<ProfileBusinessClass>, T> instance = (IProfileFilterAccount<ProfileBusinessClass, IProfileAccount<ProfileBusinessClass>, T>)internalGetInstance();
		instance.setProfileAccount(profileAccount);
		instance.setParameterValues(parameters);
		return instance;
	}

	/**
	 * Filled on the first call with the LOVs that CQProfilesManager lists for this filter's
	 * profile ID and filter ID; a later LOV with the same ID replaces an earlier one.
	 */
	@Override
	public Map<String, ILOVProfileFilter<T, ProfileBusinessClass, IProfileFilter<ProfileBusinessClass, IProfile<ProfileBusinessClass>, T>>> getLOVs() throws DefinitionClassNotAnnotated, ConfigurationException {
		if (lovs == null) {
			lovs = new HashMap<String, ILOVProfileFilter<T, ProfileBusinessClass, IProfileFilter<ProfileBusinessClass, IProfile<ProfileBusinessClass>, T>>>();
			for (@SuppressWarnings("rawtypes") ILOVProfileFilter lov : CQProfilesManager.getInstance().getProfileFilterLOVs(getProfileID(), getID()))
				lovs.put(lov.getID(),  lov);
		}
		return lovs;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ProfileClass getProfile() throws DefinitionClassNotAnnotated, ConfigurationException {
		return (ProfileClass) CQProfilesManager.getInstance().getProfile(getProfileID());
	}

	/**
	 * The profile id from the annotation is what getProfile and getLOVs pass to CQProfilesManager.
	 */
	@Override
	public String getProfileID() throws DefinitionClassNotAnnotated {
		return getFilterDefinition().profile();
	}
	
	/**
	 * Returns false by default, and the two apply methods below return the query unchanged; a
	 * subclass overrides them to add its own validation joins and filters.
	 */
	@Override
	public boolean hasValidationByQuery() {
		return false;
	}

	/**
	 * Always throws a RuntimeException wrapping ComQuestException; getInstance depends on a
	 * subclass overriding it.
	 */
	@Override
	public IProfileFilter internalGetInstance() {
		throw new RuntimeException(new ComQuestException("This method must be implemented by the ComQuest engine. This should never happen!"));
	}

	@Override
	public Query<? extends IBeanAttributes> applyValidationQueryFilters(Query<? extends IBeanAttributes> query, Map<Integer, List<FilterParameter>> parameters)
			throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, ConfigurationException {
		return query;
	}

	@Override
	public Query<? extends IBeanAttributes> applyValidationQueryJoins(Query<? extends IBeanAttributes> query) throws DataSetException, DefinitionClassNotAnnotated,
			SQLException, PropertyVetoException, ConfigurationException {
		return query;
	}
	
}
