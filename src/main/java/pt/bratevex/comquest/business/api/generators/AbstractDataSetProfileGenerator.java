/*
 * Base for generators that turn a profile into a list of target rows by querying an Oracle data
 * set that the subclass supplies. Attribute definitions read from the data set are cached in a
 * static map keyed by database URL and generator ID, and they feed both the parameter keys and the
 * parameter definitions offered to the user. Target generation merges three filter sources inside
 * a transaction on the profile's session connection: the profile's mapped parameters, the user's
 * grouped parameter values and the survey generator instance's binding keys. Business-key lookups
 * reuse the same path by temporarily adding equality filters to customContextParameters.
 */
package pt.bratevex.comquest.business.api.generators;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.impl.AbstractProfileGeneratorInstanceImpl;
import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.comquest.business.api.objects.SQLTraceLoggerTargetImpl;
import pt.bratevex.comquest.model.datasets.OracleDataSet;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.QuerySQLDataSet;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.common.validation.FilterOperation;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractDataSetProfileGenerator<T extends AbstractProfileSQLDataSetImpl> extends AbstractProfileGeneratorInstanceImpl<GenericBeanAttributes, T, GenericBeanAttributes> {

	/**
	 * Static, so shared by all instances and subclasses in the JVM; the key includes the database
	 * URL and generator ID, so generators over different databases or with different IDs keep
	 * separate entries.
	 */
	static Map<String, CaseInsensitiveHashMap<AttributeDefinition>>	cachedAttributeDefenitions	= new CaseInsensitiveHashMap<CaseInsensitiveHashMap<AttributeDefinition>>();
	/**
	 * Extra filters added to the whole query on every generation;
	 * internalGetBusinessObjectFromBusinessKey appends to this list temporarily and restores it
	 * afterwards.
	 */
	List<Filter>													customContextParameters		= new ArrayList<Filter>();

	/**
	 * Handed to the SQL trace interceptor each time getDataSet builds a data set, so it must be
	 * set before generation for the trace to carry it.
	 */
	private Long													targetIdInContext			= null;

	@Override
	public List<GenericBeanAttributes> generateTargetList(T profileAccount, IBeanAttributes surveyGeneratorBeanInstance) throws DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, DataSetException, SQLException, PropertyVetoException, RuleGroupException, ConfigurationException {
		// A fresh data set is built for each call, so no query state carries over between
		// generations.
		return internalGenerateTargetList(profileAccount, getDataSet(), surveyGeneratorBeanInstance);
	}

	@Override
	public Map<String, AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		// For example, a database URL U and generator ID 5 give the cache key U|AttrDefs|5.
		String entityUID = this.getDataSet().getDatabaseURL() + "|AttrDefs|" + getID();
		CaseInsensitiveHashMap<AttributeDefinition> defs = cachedAttributeDefenitions.get(entityUID);
		if (defs == null) {
			defs = new CaseInsensitiveHashMap<AttributeDefinition>();
			try {
				// Definitions are keyed by their database column ID; name, description and type
				// are copied, and the column ID is also kept as the original ID.
				for (pt.bratevex.utils.common.AttributeDefinition modelDef : this.getDataSet().getAttributesDefinition().values()) {
					defs.put(modelDef.getDatabaseId(), new AttributeDefinition(modelDef.getName(), modelDef.getDescription(), modelDef.getType()).setOriginalID(modelDef.getDatabaseId()));
				}
				// The map is cached only after every definition is copied; on an exception the
				// stack trace is printed and the partly filled map is returned uncached, so the
				// next call reads the data set again.
				cachedAttributeDefenitions.put(entityUID, defs);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defs;
	}

	public List<Filter> getCustomContextParameters() {
		return customContextParameters;
	}

	/**
	 * Each call asks the subclass for a new data set and attaches a trace interceptor bound to
	 * this generator and the current target ID.
	 */
	protected final OracleDataSet getDataSet() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		OracleDataSet ds = initializeNewDataSet();
		ds.setTraceInterceptor(new SQLTraceLoggerTargetImpl(this, getTargetIdInContext()));
		return ds;
	}

	@Override
	public List<String> getGeneratorBindingKeys() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException {
		// Binding keys are the keys of the subclass's profile-attribute match, and
		// internalGenerateTargetList reads them as attributes of the survey generator instance.
		return new ArrayList<String>(getGeneratorQueryProfileAttributeMatch().keySet());
	}

	/**
	 * Maps profile parameter names to the data-set column each one filters on; an entry whose
	 * profile parameter is null adds no filter.
	 */
	protected abstract Map<String, String> getGeneratorQueryProfileAttributeMatch();

	@Override
	public List<String> getParameterKeys() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		// Parameter keys are the column IDs of the attribute definitions; business-key lookups
		// accept only keys found in this list.
		return new ArrayList<String>(getAttributeDefinitions().keySet());
	}

	@Override
	public Map<String, ParameterDefintion> getParameters() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		Map<String, ParameterDefintion> parameters = new HashMap<String, ParameterDefintion>();
		for (Map.Entry<String, AttributeDefinition> attr : getAttributeDefinitions().entrySet()) {
			// Attributes the profile already exposes as parameter keys are skipped, so only the
			// rest are offered; a blank description falls back to the key converted from camel
			// case into words.
			if (!((AbstractProfileSQLDataSetImpl) getProfile()).getParameterKeys().contains(attr.getKey())) {
				parameters.put(attr.getKey(), new ParameterDefintion(attr.getKey(), StringUtils.isBlank(attr.getValue().getDescription()) ? StringUtils.camelCaseToString(attr.getKey())
						: attr.getValue().getDescription()));
			}
		}
		return parameters;
	}

	@Override
	public Long getTargetIdInContext() {
		return targetIdInContext;
	}

	@Override
	public void setTargetIdInContext(Long targetId) {
		targetIdInContext = targetId;
	}

	protected abstract OracleDataSet initializeNewDataSet() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

	protected List<GenericBeanAttributes> internalGenerateTargetList(AbstractProfileSQLDataSetImpl profile, OracleDataSet ds, IBeanAttributes surveyGeneratorBeanInstance)
			throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, IdentityManagerException, MissingContextException, RuleGroupException,
			ConfigurationException {
		// Auto-commit is switched off so the query runs in a transaction that is committed on
		// success; the finally block rolls back when anything before the commit throws.
		profile.getSessionFactory().getConnection().setAutoCommit(false);
		boolean committed = false;
		try {
		QuerySQLDataSet query = (QuerySQLDataSet) ds.query();
		GeneratorParameterFiltersHelder groupFiltersToApply = new GeneratorParameterFiltersHelder();
		Map<Integer, List<FilterParameter>> finalFiltersToApply = new HashMap<Integer, List<FilterParameter>>();
		// With no parameter values the filters go straight onto the query and finalFiltersToApply
		// stays empty; otherwise each value group gets its own filter list in finalFiltersToApply,
		// keyed by group number.
		if (getParameterValues().isEmpty()) {
			groupFiltersToApply.clear();
			// build the profile base filters and generator related required filter (i.e.: SURVEY_ID)
			for (Map.Entry<String, String> entry : getGeneratorQueryProfileAttributeMatch().entrySet()) {
				if (profile.getParameter(entry.getKey()) != null) {
					// Passing true replaces any earlier list for that column, leaving one equality
					// filter with the profile's value.
					groupFiltersToApply.addFilter(entry.getValue(), new FilterParameter(entry.getValue(), null, FilterOperation.EQUALS, profile.getParameter(entry.getKey()), 1), true);
				}
			}
			if (surveyGeneratorBeanInstance != null) {
				for (String key : getGeneratorBindingKeys()) {
					// Blank attributes on the generator instance add no filter; non-blank ones
					// replace any list already held under the same key.
					if (StringUtils.isNotBlank(surveyGeneratorBeanInstance.getAttributeAsString(key))) {
						groupFiltersToApply.addFilter(key, new FilterParameter(key, null, FilterOperation.EQUALS, surveyGeneratorBeanInstance.getAttributeAsString(key), 1), true);
					}
				}
			}
			groupFiltersToApply.addFiltersToQuery(query);
		}
		else {
			// For example, if the profile maps surveyId to SURVEY_ID with value 7 and group 1
			// holds SURVEY_ID filters for 9 and 10, the first group filter replaces the profile's
			// list and the second appends, so group 1 ends with the filters for 9 and 10 and none
			// for 7, unless a binding key then overrides SURVEY_ID.
			for (Map.Entry<Integer, List<FilterParameter>> filterGroup : getParameterValues().entrySet()) {
				// The helper is reused across groups, so it is cleared each time; getAllFilters
				// returns a new list, so groups already stored are unaffected.
				groupFiltersToApply.clear();
				// build the profile base filters and generator related required filter (i.e.: SURVEY_ID)
				for (Map.Entry<String, String> entry : getGeneratorQueryProfileAttributeMatch().entrySet()) {
					if (profile.getParameter(entry.getKey()) != null) {
						groupFiltersToApply.addFilter(entry.getValue(), new FilterParameter(entry.getValue(), null, FilterOperation.EQUALS, profile.getParameter(entry.getKey()), 1), true);
					}
				}
				// Freezes the keys set so far, so the first user filter for a column replaces the
				// profile's filter and later ones for that column append.
				groupFiltersToApply.startReplacePreviousFilterListOnFirstEntry();
				// Add the filters fields
				for (FilterParameter param : filterGroup.getValue()) {
					groupFiltersToApply.addFilter(param.getKey(), param);
				}
				groupFiltersToApply.endReplacePreviousFilterListOnFirstEntry();
				if (surveyGeneratorBeanInstance != null) {
					for (String key : getGeneratorBindingKeys()) {
						// binding key filters replace any previous filters for the same key
						if (StringUtils.isNotBlank(surveyGeneratorBeanInstance.getAttributeAsString(key))) {
							groupFiltersToApply.addFilter(key, new FilterParameter(key, null, FilterOperation.EQUALS, surveyGeneratorBeanInstance.getAttributeAsString(key), 1), true);
						}
					}
				}
				finalFiltersToApply.put(filterGroup.getKey(), groupFiltersToApply.getAllFilters());
			}
		}
		// Custom context filters are applied to the query as a whole in both branches, alongside
		// any grouped filters.
		query.addFilters(this.getCustomContextParameters());
		FilterParameter.applyFilterParametersToQuery((Query) query, finalFiltersToApply);
		List<GenericBeanAttributes> targetList = query.asList();
		profile.getSessionFactory().getConnection().commit();
		// Marks success so the finally block does not roll back a committed transaction.
		committed = true;
		return targetList;
		}
		finally {
			if (!committed) {
				profile.getSessionFactory().getConnection().rollback();
			}
		}
	}

	@Override
	protected GenericBeanAttributes internalGetBusinessObjectFromBusinessKey(String businessKey) throws DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException,
			DataSetException, SQLException, PropertyVetoException, RuleGroupException, ConfigurationException {
		// The list is copied first so the finally block can restore it even if generation throws.
		ArrayList<Filter> customContextParametersBackup = new ArrayList<Filter>();
		customContextParametersBackup.addAll(customContextParameters);
		GenericBeanAttributes obj = null;
		// The business key is read as comma-separated key:value pairs; only pairs whose key is a
		// parameter key and whose value is not blank become equality filters, and the rest are
		// ignored.
		for (Map.Entry<String, String> filter : CollectionUtils.stringToKeyValueMap(businessKey, ",", ":").entrySet()) {
			if (getParameterKeys().contains(filter.getKey()) && StringUtils.isNotBlank(filter.getValue())) {
				customContextParameters.add(new Filter(filter.getKey(), FilterType.EQUALS, filter.getValue()));
			}
		}
		try {
			// A null generator instance means no binding-key filters are added; the cast to T is
			// unchecked.
			List<GenericBeanAttributes> list = generateTargetList((T) (AbstractProfileSQLDataSetImpl) getProfileAccount(), null);
			if (!list.isEmpty()) {
				// Only the first row is returned, and null when nothing matches.
				obj = list.get(0);
			}
		}
		finally {
			customContextParameters.clear();
			customContextParameters.addAll(customContextParametersBackup);
		}
		return obj;
	}

}
