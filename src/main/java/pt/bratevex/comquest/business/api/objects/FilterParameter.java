/*
 * Holds one filter condition (key, operation, value, group, description) and converts lists of
 * them between JSON text, grouped maps and dataset query filters. parameterListToList parses a
 * JSON array into a map from group number to parameters. applyFilterParametersToQuery turns that
 * map into query filters, OR-combining groups and AND-combining each group's members when the
 * dataset allows filter sets. Each parameter builds its own Filter through getModelFilter, which
 * maps FilterOperation onto FilterType. Readable text comes from getTextualDescription, which
 * looks up localized words in a message list cached statically for all instances.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterSet;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.validation.FilterOperation;
import pt.bratevex.utils.common.validation.ValidationUtils;
import pt.bratevex.utils.config.annotations.ConfigIgnore;

/**
 * Single parameter value used to filter data
 */
public class FilterParameter {

	/**
	 * Shared by every instance and loaded on first use by getMessage, so it stays null until a
	 * textual description is requested.
	 */
	private static MessageList messageList = null;

	/**
	 * Convenience overload with no prefix and no exclusions.
	 */
	public static void applyFilterParametersToQuery(Query<? extends IBeanAttributes> query, Map<Integer, List<FilterParameter>> parameterValues)throws DataSetException {
		applyFilterParametersToQuery(query,parameterValues,null,new ArrayList<String>());
	}

	/**
	 *
	 * Applies the parameters to a query.
	 *
	 * @param query
	 * @param parameterValues
	 * @param filterKeyPrefix
	 */
	public static void applyFilterParametersToQuery(Query<? extends IBeanAttributes> query, Map<Integer, List<FilterParameter>> parameterValues, String filterKeyPrefix)throws DataSetException {

		// Passes an empty exclusion list, so the main overload gets no null from this path.
		applyFilterParametersToQuery(query,parameterValues,filterKeyPrefix,new ArrayList<String>());
	}


	/**
	 *
	 * Applies the parameters to a query.
	 *
	 * @param query
	 * @param parameterValues
	 * @param exclusionFilterKeys comma separated keys of parameters to ignore/exclude from the main parameterValues
	 */
	public static void applyFilterParametersToQuery(Query<? extends IBeanAttributes> query, Map<Integer, List<FilterParameter>> parameterValues, String filterKeyPrefix, String exclusionFilterKeys)throws DataSetException {

		// A blank string means nothing is excluded. Otherwise keys are split on commas without
		// trimming, so "a,b" excludes keys a and b while "a, b" excludes a and " b".
		if(StringUtils.isBlank(exclusionFilterKeys)){
			applyFilterParametersToQuery(query,parameterValues,filterKeyPrefix,new ArrayList<String>());

		}else{

			applyFilterParametersToQuery(query,parameterValues,filterKeyPrefix,Arrays.asList(exclusionFilterKeys.split(",")));

		}
	}


	/**
	 * Applies the parameters to a query.
	 *
	 * @param query
	 * @param parameterValues
	 * @param filterKeyPrefix
	 * @param exclusionFilterKeys list of keys of parameters to ignore/exclude from the main parameterValues
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IBeanAttributes>void applyFilterParametersToQuery(Query<T> query, Map<Integer, List<FilterParameter>> parameterValues,
																			   	String filterKeyPrefix, List<String> exclusionFilterKeys)throws DataSetException {

		FilterSet<T> filterSet = null;
		// This flag sets the whole layout: nested OR/AND filter sets when true, one flat list of
		// query filters when false.
		boolean originalDataSetAcceptsGroups = query.getDataSet().isAllowFilterSets();
		// When set, each added filter's attribute name becomes prefix plus key, e.g. prefix "p."
		// and key "age" give "p.age"; exclusion still compares against the unprefixed key.
		boolean applyPrefix = StringUtils.isNotBlank(filterKeyPrefix);

		// Callers may pass null, and treating it as empty keeps the contains checks below from
		// failing.
		if(exclusionFilterKeys == null)
			exclusionFilterKeys = new ArrayList<>();

		//if the dataset supports groups, i.e. filtersets, groups are OR combined and the filters of each group are AND combined
		if (originalDataSetAcceptsGroups){
			if(!parameterValues.isEmpty()){

				// The OR set is created only when at least one group exists, so an empty map adds
				// no filter at all.
				FilterSet<T> orGroup = query.filterSet(ConditionOperator.OR);

				List<FilterParameter> groupParameters;

				for (Integer groupId : parameterValues.keySet()) {
					groupParameters = parameterValues.get(groupId);
					// Each group gets its own AND set inside the OR set, even when all its
					// parameters are excluded and the set stays empty.
					filterSet = orGroup.filterSet(ConditionOperator.AND);

					for (FilterParameter filterParameter : groupParameters) {

						if(!exclusionFilterKeys.contains(filterParameter.getKey())){

							// getModelFilter builds a new Filter on each call, so renaming its
							// attribute leaves this parameter's own key unchanged.
							filterSet.addFilter(applyPrefix?filterParameter.getModelFilter().setAttributeName(filterKeyPrefix+filterParameter.getKey()):filterParameter.getModelFilter());
						}
					}
				}
			}

		}else{

			//the dataset cannot handle more than one group, so a warning is logged and all filters are AND combined

			if (parameterValues.size() > 1){
				// The exception is built only to log the problem at WARN with the query and filter
				// map attached. It is not thrown, so execution goes on and the groups are merged
				// below.
				new BusinessException("The filter configuration is invalid!\n"+
									  "The dataset \""+query.getDataSet().getClass().getSimpleName()+"\""+
						              " cannot handle filter groups. All filters will revent to single level AND combined filters.\n"+
						              "THE RESULT WILL NOT BE WHAT WAS INTENDED.\n"+
						              "HANGE THE FILTER CONFIGURATION!")
							.addToExceptionContext("Query", query)
							.addToExceptionContext("FilterConfiguration", parameterValues)
							.log(LogLevel.WARN);
			}

			// Group boundaries are dropped here: each non-excluded parameter from each group is
			// added straight to the query.
			for (List<FilterParameter> groupParameters : parameterValues.values()) {

				for (FilterParameter filterParameter : groupParameters) {

					if(!exclusionFilterKeys.contains(filterParameter.getKey())){
						query.addFilter(applyPrefix?filterParameter.getModelFilter().setAttributeName(filterKeyPrefix+filterParameter.getKey()):filterParameter.getModelFilter());
					}
				}
			}
		}
	}

	/**
	 * Parses JSON array text into parameters grouped by group number, and null input yields an
	 * empty map. Entries that are null objects or have a blank key or operation are skipped. For
	 * example, [{"key":"a","operation":"EQUALS"},{"key":"b","operation":"LIKE","group":2}] gives
	 * group 1 holding a and group 2 holding b.
	 */
	public static Map<Integer, List<FilterParameter>> parameterListToList(String parameterList, Map<String, ParameterDefintion> parameterDefinitions) {

		Map<Integer, List<FilterParameter>> filterParameters = new HashMap<>();
		List<FilterParameter> list;

		if(parameterList != null)
		{
			JsonConfig jsonConfig = new JsonConfig();
			// Members marked ConfigIgnore are left out of the bean mapping, the same setting
			// parameterListToString uses.
			jsonConfig.addIgnoreFieldAnnotation(ConfigIgnore.class);
			JSONArray jsonParameterList = JSONArray.fromObject(parameterList, jsonConfig);

			for(int i = 0; i < jsonParameterList.size(); i++)
			{
				if(!jsonParameterList.getJSONObject(i).isNullObject() &&
				   StringUtils.isNotBlank(jsonParameterList.getJSONObject(i).getString("key")) &&
				   StringUtils.isNotBlank(jsonParameterList.getJSONObject(i).getString("operation")))
				{
					FilterParameter filterParameter = (FilterParameter) JSONObject.toBean(jsonParameterList.getJSONObject(i), FilterParameter.class);

					//if no group property, assign group 1
					if (filterParameter.getGroup() == null){
						// A parameter without a group joins group 1, the same default the
						// constructors apply.
						filterParameter.setGroup(1);
					}

					// fill in description ...
					if (parameterDefinitions != null && parameterDefinitions.get(filterParameter.getKey())!=null )
						filterParameter.setDescription(parameterDefinitions.get(filterParameter.getKey()).getDescription());

					// By now the description has been replaced by the definition's when one
					// matches the key. The group's list is created the first time that group
					// number appears, and parameters keep their JSON order within it.
					list = filterParameters.get(filterParameter.getGroup());

					//check if this group already exists
					if (list == null){
						list = new ArrayList<>();
						filterParameters.put(filterParameter.getGroup(), list);
					}

					//add parameter to group
					list.add(filterParameter);
				}
			}
		}

		return filterParameters;
	}

	/**
	 * Serialises parameters into the JSON array form read by parameterListToList, with the same
	 * ConfigIgnore setting.
	 */
	public static String parameterListToString(List<FilterParameter> parameterList) {

		JsonConfig jsonConfig = new JsonConfig();
		jsonConfig.addIgnoreFieldAnnotation(ConfigIgnore.class);
		return JSONArray.fromObject(parameterList, jsonConfig).toString();
	}

	private String description;
	/**
	 * Group number used as the map key in parameterListToList; the constructors turn null into 1,
	 * but setGroup stores whatever it gets.
	 */
	private Integer group;
	private String key;
	private FilterOperation operation;

	/**
	 * Raw operand text; BETWEEN and NOT_BETWEEN store two values separated by a comma, e.g.
	 * "18,30".
	 */
	private String value;

	public FilterParameter() {
	}

	public FilterParameter(String key, String description, FilterOperation operation) {

		// Starts with no value and in group 1.
		this(key, description, operation, null, 1);
	}

	public FilterParameter(String key, String description, FilterOperation operation, String value, Integer group) {

		this.key = key;
		this.description = description;
		this.operation = operation;
		this.value = value;
		// A null group falls back to 1, so a parameter built here always belongs to a group.
		this.group = (group == null ? 1 : group);
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	public Integer getGroup() {
		return group;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * The message key is "filterOperation" followed by the operation's string form.
	 */
	private String getMessage(String language, FilterOperation operation) {

		return getMessage(language, "filterOperation" + operation);
	}

	private String getMessage(String language, String message) {

		// Lazy lookup, through the IoC registry, of the message list of the "comquest"
		// application; later calls reuse the static cache.
		if (messageList == null) {

			IApplication app = ((IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class)).getApplication("comquest");
			messageList = ((IMessageManager) DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class)).getMessageList(app);

		}

		// Reads the key from the message map of the given language.
		return messageList.getMessages(language).get(message);
	}

	/**
	 * @return the model filter; BETWEEN operations take their two values comma separated
	 */
	public @ConfigIgnore Filter getModelFilter() {

		// Only the first two comma-separated parts are used, so "1,5,9" gives bounds 1 and 5. A
		// value without a comma leaves no second bound to read.
		if ((getOperation() == FilterOperation.BETWEEN) || (getOperation() == FilterOperation.NOT_BETWEEN)) {

			String[] values = getValue().split(",");

			return new Filter(getKey(), getModelFilterTypeEquivalent(), values[0], values[1]);
		}

		// Every other operation, IS_NULL and IS_NOT_NULL included, passes the value unchanged, and
		// that value may be null.
		return new Filter(getKey(), getModelFilterTypeEquivalent(), getValue());
	}

	/**
	 * Maps each FilterOperation case onto the FilterType of the same name.
	 */
	public @ConfigIgnore FilterType getModelFilterTypeEquivalent() {

		switch (getOperation()) {
			case BETWEEN:
				return FilterType.BETWEEN;
			case EQUALS:
				return FilterType.EQUALS;
			case GRATER_OR_EQUALS_THAN:
				return FilterType.GRATER_OR_EQUALS_THAN;
			case GRATER_THAN:
				return FilterType.GRATER_THAN;
			case IN:
				return FilterType.IN;
			case IS_NOT_NULL:
				return FilterType.IS_NOT_NULL;
			case IS_NULL:
				return FilterType.IS_NULL;
			case LESSER_OR_EQUALS_THAN:
				return FilterType.LESSER_OR_EQUALS_THAN;
			case LESSER_THAN:
				return FilterType.LESSER_THAN;
			case LIKE:
				return FilterType.LIKE;
			case NOT_BETWEEN:
				return FilterType.NOT_BETWEEN;
			case NOT_EQUALS:
				return FilterType.NOT_EQUALS;
			case NOT_IN:
				return FilterType.NOT_IN;
			case NOT_LIKE:
				return FilterType.NOT_LIKE;
		}

		// Reached only for an operation that matches no case above.
		return null;
	}

	/**
	 * @return the operation
	 */
	public FilterOperation getOperation() {
		return operation;
	}

	/**
	 * Joins the description, the lowercased localized operation word and the value or values. Null
	 * checks print no value. Range checks print both parts joined by the localized "and" message,
	 * which is not lowercased. For example, description "Age", BETWEEN and value "18,30" give
	 * "Age", the lowercased BETWEEN message, "18", the "and" message and "30", separated by
	 * spaces.
	 */
	public @ConfigIgnore String getTextualDescription(String language) {

		String description;

		if ((getOperation() == FilterOperation.IS_NULL) || (getOperation() == FilterOperation.IS_NOT_NULL)) {

			description = getDescription() + " " + getMessage(language, getOperation()).toLowerCase();

		} else if ((getOperation() == FilterOperation.BETWEEN) || (getOperation() == FilterOperation.NOT_BETWEEN)) {

			String[] values = getValue().split(",");

			description = getDescription() + " " + getMessage(language, getOperation()).toLowerCase() + " " + values[0] + " " + getMessage(language, "and") + " " + values[1];

		} else {

			description = getDescription() + " " + getMessage(language, getOperation()).toLowerCase() + " " + getValue();

		}

		return description;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Checks a candidate string against this parameter's operation, using the stored value as
	 * operand; ValidationUtils does the comparison.
	 */
	public boolean isValidFor(String valueToValidate) {

		return ValidationUtils.isStringValid(valueToValidate, getOperation(), getValue());
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {

		this.description = description;
	}

	public void setGroup(Integer group) {
		this.group = group;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {

		this.key = key;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(FilterOperation operation) {

		this.operation = operation;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {

		this.value = value;
	}

	@Override
	public String toString() {

		// The text leaves out the description and the group.
		return "FilterParameter [key=" + key + ", operation=" + operation + ", value=" + value + "]";
	}
}
