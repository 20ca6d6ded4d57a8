/*
 * Base for lists of values whose labels come from application messages: initialize parses a
 * "key=messageKey" list into an ordered map on a given instance, and internalGetItems resolves
 * each message key for the requested language.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.impl.AbstractLOVMainImpl;
import pt.bratevex.comquest.business.api.interfaces.ILOVInstance;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.utils.common.StringUtils;

public abstract class AbstractLOVMessageTranslated extends AbstractLOVMainImpl {
	
	private LinkedHashMap<String, String> itemList;
	
	/**
	 * Fills the passed instance, not this one, and returns it; each comma-separated pair is split
	 * on "=" and trimmed, so " 6=excelent" gives key "6" and message key "excelent", in the order
	 * listed.
	 */
	public ILOVInstance initialize(AbstractLOVMessageTranslated instance, Long accountID, String itemListToTranslate) {
				
		LinkedHashMap<String, String> items = new LinkedHashMap<>();		
		for (String pair : StringUtils.nvl(itemListToTranslate, "").split(",")) {
			String[] parts = pair.split("=");
			items.put(parts[0].trim(), parts[1].trim());
		}

		instance.setAccountID(accountID);
		instance.itemList = items;
		
		return instance;
	}

	@Override
	public Map<String, String> internalGetItems(String language) {
		Map<String, String> items = new LinkedHashMap<>();
		Map<String, String> appMessages = ComQuestUtils.getComQuestApplicationMessages(language);
		for (Map.Entry<String, String> item : itemList.entrySet()) {
			try {
				// The item key joins "lov.", the list ID and the raw key with no separator; the
				// label is the message found under the stored message key.
				items.put("lov." + getID() + item.getKey(), appMessages.get(item.getValue()));
			} catch (DefinitionClassNotAnnotated e) {
				e.printStackTrace();
			}
		}
		return items;
	}

}
