/*
 * Supplies a profile filter for target list persons that works through a query rather than
 * per-object checks. applyValidationQueryJoins joins the person type and target list, and
 * applyValidationQueryFilters then applies the filter parameters to that query. Attribute and
 * parameter definitions are built once from the target list person data set, plus three joined
 * fields: target list title, target list id and person type description. They are kept in static
 * maps shared by every instance. getParameterKeys reads through getParameters, so both use the
 * same cache, while isActive, isValid and hasValidationByQuery return a fixed true.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.annotations.FilterDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.TargetListPerson;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

/**
 * 
 *         Profile filter by a target list person's attribute
 * 
 */
@FilterDefinition(id = "personAttributes", profile = "person", description = "Filter for person attributes")
public class ProfileFilterTargetListPersonAttributes<ProfileClass extends IProfileAccount<TargetListPerson>>
		extends
		AbstractProfileFilterAccountImpl<TargetListPerson, ProfileClass, TargetListPerson> {
	/**
	 * Static cache filled on the first getAttributeDefinitions call and returned unchanged
	 * afterwards, shared by all instances whatever their type argument; the null check and
	 * assignment are not under a lock, so two first calls may each build a map and the later
	 * assignment is kept.
	 */
	private static Map<String, AttributeDefinition>	attibsMapCache	= null;

	/**
	 * Static cache for getParameters with the same lifetime; each entry maps an attribute key to a
	 * definition holding that key and a readable label.
	 */
	private static Map<String, ParameterDefintion>	paramMapCache	= null;

	@Override
	public Query<? extends IBeanAttributes> applyValidationQueryFilters(
	        Query<? extends IBeanAttributes> query,
	        Map<Integer, List<FilterParameter>> parameters)
	        throws DataSetException, DefinitionClassNotAnnotated,
	        SQLException, PropertyVetoException {
		// The query object passed in is returned as is, so any filtering comes from what the
		// helper does to that same object.
		FilterParameter.applyFilterParametersToQuery(query, parameters);
		return query;
	}

	@Override
	public Query<? extends IBeanAttributes> applyValidationQueryJoins(
			Query<? extends IBeanAttributes> query) throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException {
		// These joins correspond to the three FK-path keys added in getAttributeDefinitions and
		// getParameters, so filters on those keys have the related person type and target list in
		// the query.
		query.addJoin(TargetListPerson.FK().personType(), JoinType.NORMAL);
		query.addJoin(TargetListPerson.FK().targetList(), JoinType.NORMAL);
		return query;
	}

	@Override
	public Map<String, AttributeDefinition> getAttributeDefinitions()
	        throws DefinitionClassNotAnnotated, SQLException,
	        PropertyVetoException, DataSetException {
		// Builds the map only while the cache is null.
		if (attibsMapCache == null) {
			Map<String, AttributeDefinition> attribsMap = new HashMap<String, AttributeDefinition>();
			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry
			        .getRegistry().getImplementation(IComQuestService.class);

			// Wraps each data set attribute definition in the business-layer AttributeDefinition,
			// keyed by the data set's own key.
			for (Map.Entry<String, pt.bratevex.utils.common.AttributeDefinition> attrbsDef : comQuestDB
			        .getTargetListPersonDataSet().getAttributesDefinition()
			        .entrySet()) {
				attribsMap.put(
				        attrbsDef.getKey(),
				        new AttributeDefinition(attrbsDef.getValue()));
			}

			// The joined fields are keyed by their FK path, so they sit beside the person's own
			// attributes; a data set key equal to one of these paths would be overwritten here.
			attribsMap.put(
			        TargetListPerson.FK().targetList().TITLE(),
			        new AttributeDefinition(comQuestDB.getTargetListDataSet()
			                .getAttributeDefinition("title")));
			attribsMap.put(
			        TargetListPerson.FK().targetList().ID(),
			        new AttributeDefinition(comQuestDB.getTargetListDataSet()
			                .getAttributeDefinition("id")));
			attribsMap.put(
					TargetListPerson.FK().personType().DESCRIPTION(),
					new AttributeDefinition(comQuestDB.getPersonTypeDataSet()
					        .getAttributeDefinition("description")));
			// The cache is set only after the map is complete, so an exception while building
			// leaves it null and the next call tries again.
			attibsMapCache = attribsMap;
			return attribsMap;
		} else {
			return attibsMapCache;
		}
	}

	@Override
	public List<String> getParameterKeys() {
		// Copies the keys into a new list, so callers can change it without touching the cached
		// map; the order follows HashMap iteration.
		return new ArrayList<String>(this.getParameters().keySet());
	}

	@Override
	public Map<String, ParameterDefintion> getParameters() {
		if (paramMapCache == null) {
			Map<String, ParameterDefintion> paramMap = new HashMap<String, ParameterDefintion>();
			IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry
			        .getRegistry().getImplementation(IComQuestService.class);

			for (Map.Entry<String, pt.bratevex.utils.common.AttributeDefinition> param : comQuestDB
			        .getTargetListPersonDataSet().getAttributesDefinition()
			        .entrySet()) {
				// Attributes whose type is itself an IBeanAttributes are skipped, so only non-bean
				// values become parameters; the related target list and person type are reached
				// through the three FK-path entries added below.
				if (!IBeanAttributes.class.isAssignableFrom(param.getValue()
				        .getType())) {
					paramMap.put(
					        param.getKey(),
					        new ParameterDefintion(param.getKey(), param
					                .getValue().getName()));
				}
			}

			// The label is the target list path passed through camelCaseToString, a space, and the
			// name of the title attribute from the target list data set.
			paramMap.put(TargetListPerson.FK().targetList().TITLE(),
			        new ParameterDefintion(TargetListPerson.FK().targetList()
			                .TITLE(), StringUtils
			                .camelCaseToString(TargetListPerson.FK()
			                        .targetList().path())
			                        + " "
			                        + comQuestDB.getTargetListDataSet()
			                                .getAttributeDefinition("title")
			                                .getName()));
			paramMap.put(
			        TargetListPerson.FK().targetList().ID(),
			        new ParameterDefintion(TargetListPerson.FK().targetList()
			                .ID(), StringUtils.camelCaseToString(TargetListPerson
			                .FK().targetList().path())
			                + " "
			                + comQuestDB.getTargetListDataSet()
			                        .getAttributeDefinition("id").getName()));
			paramMap.put(
					TargetListPerson.FK().personType().DESCRIPTION(),
					new ParameterDefintion(TargetListPerson.FK().personType()
							.DESCRIPTION(), StringUtils
							.camelCaseToString(TargetListPerson.FK()
									.personType().path())
							+ " "
							+ comQuestDB.getPersonTypeDataSet()
									.getAttributeDefinition("description")
									.getName()));
			// As with attributes, the cache is assigned only after every entry is added.
			paramMapCache = paramMap;
			return paramMap;
		} else {
			return paramMapCache;
		}
	}

	@Override
	public boolean hasValidationByQuery() {
		// Marks this filter as working through applyValidationQueryJoins and
		// applyValidationQueryFilters.
		return true;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public Boolean isValid() throws DefinitionClassNotAnnotated, SQLException,
	        PropertyVetoException, DataSetException {
		// Every case is accepted here; the person-level filtering is left to the query.
		return true;
	}

}
