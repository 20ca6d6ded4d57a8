/*
 * Base for lists of values whose id, description and scope come from a LOVDefinition annotation,
 * while subclasses supply the key-to-description items for one language through internalGetItems.
 * getItems caches each language's map, so later getItems and getValue calls reuse it. convertToMap
 * helps subclasses build sorted maps from beans, joining several key fields into one key.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pt.bratevex.comquest.business.api.annotations.LOVDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.ILOVInstance;
import pt.bratevex.comquest.business.api.objects.LOVScope;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractLOVImpl implements  ILOVInstance {

	private Long accountID;
	
	/**
	 * Per-language cache of item maps, shared by getItems and getValue for the life of this
	 * object; it is keyed by language only, not by account ID.
	 */
	Map<String, Map<String, String>> itemsCache = new HashMap<String, Map<String, String>>();
	
	/**
	 * keyFieldList is a comma-separated field list such as "a,b", and each bean's key is built by
	 * getAppendedFields. The TreeMap keeps entries sorted by key, and a bean whose key repeats an
	 * earlier one replaces that entry's description.
	 */
	protected TreeMap<String, String> convertToMap(List<? extends IBeanAttributes> beanList, String keyFieldList,
			String descField) {

		TreeMap<String, String> items = new TreeMap<String, String>();
		String[] keyfieldsArray = keyFieldList.split(",");

		for (IBeanAttributes bean : beanList) {
			items.put(getAppendedFields(bean, keyfieldsArray), bean.getAttributeAsString(descField));
		}

		return items;
	}
	
	@Override
	public Long getAccountID() {
		return accountID;
	}

	/**
	 * Values are joined with a "|" separator, so fields "a,b" with values "12" and "3" give "12|3",
	 * not the same key as "1" and "23". A null value after the first field is appended as "null".
	 */
	private String getAppendedFields(IBeanAttributes bean, String[] fields) {

		String result = null;

		for (String fieldName : fields) {
			if (result == null) {
				result = bean.getAttributeAsString(fieldName);
			} else {
				result += "|" + bean.getAttributeAsString(fieldName);
			}

		}

		return result;
	}
	
	protected IComQuestService getComQuestService() {
		return (IComQuestService)DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	@Override
	public String getDescription() throws DefinitionClassNotAnnotated {
		return getLOVDefinition().description();
	}

	@Override
	public String getID() throws DefinitionClassNotAnnotated {
		return getLOVDefinition().id();
	}

	/**
	 * Final, so every subclass goes through the cache; a null result from internalGetItems is not
	 * kept, so it is fetched again on the next call, and this call returns null.
	 */
	@Override
	public final Map<String, String> getItems(String language) throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException,
			ConfigurationException {
		if (itemsCache.get(language) == null) {
			itemsCache.put(language, internalGetItems(language));
		}
		return itemsCache.get(language);
	}
	
	/**
	 * Unlike the integrator and filter lookups, this does not fall back to getSuperclass(); with
	 * no annotation found it throws DefinitionClassNotAnnotated.
	 */
	protected LOVDefinition getLOVDefinition() throws DefinitionClassNotAnnotated {
		LOVDefinition def = this.getClass().getAnnotation(LOVDefinition.class);
		if (def == null)
			throw new DefinitionClassNotAnnotated(LOVDefinition.class, this.getClass());
		return def;
	}

	@Override
	public LOVScope getScope() throws DefinitionClassNotAnnotated {
		return getLOVDefinition().scope();
	}

	@Override
	public String getValue(String key, String language) throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException,
	ConfigurationException {
		return getItems(language).get(key);
	}
	
	protected abstract Map<String, String> internalGetItems(String language) throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException,
			ConfigurationException;

	@Override
	public void setAccountID(Long accountID) {
		this.accountID = accountID;		
	}
	
}
