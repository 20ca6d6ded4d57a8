/*
 * Produces the display name of a target's filter for a grid cell. A custom name comes from the
 * ComQuestData stage messages loaded once for one language. When no custom name exists, it falls
 * back to the description of that filter in the target's profile definition.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.entities.ComQuestData;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.config.ConfigurationException;

public class ProfileFilterCalcField extends AbstractCalcField {
	
	private Map<String, String> comQuestDataStageMessages;
	
	public ProfileFilterCalcField(String language) {
		IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
		comQuestDataStageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
	}
	
	/**
	 * Returns the message under "filter." plus the id, or null when none is defined for the loaded
	 * language.
	 */
	public String getCustomFilterNameForId(String filterID) {
		return comQuestDataStageMessages.get("filter." + filterID);
	}
	
	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		// Only DefinitionClassNotAnnotated is caught below; a record that is not a TargetFilter,
		// or any other failure, propagates to the caller.
		TargetFilter targetFilter = (TargetFilter) record;
		try {
			String description = getCustomFilterNameForId(targetFilter.getFilterClassId());
			// The fallback reads the filter from the profile definition by class id, without
			// binding to an account.
			return description == null ? ((IProfileFilter) ComQuestAPI.getProfile(targetFilter.getTarget().getAccountProfile().getProfileClassId()).getFilters().get(targetFilter.getFilterClassId())).getDescription() : description;
			
		} catch (DefinitionClassNotAnnotated e) {
			e.printStackTrace();
			return null;
		}
	}

}
