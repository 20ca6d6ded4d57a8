/*
 * Builds the text shown in a grid's calculated column for a TargetFilter record. The constructor
 * reads the ComQuestData stage's messages for one language from the DEM manager held in the IoC
 * registry. getValue prefers the message keyed "filter.<filter class id>". When that key is
 * absent, it uses the description of the filter stored under that id on the profile of the
 * record's target account.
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

public class ProfileFilterDescriptionCalcField extends AbstractCalcField {

    /**
     * Maps message keys to text in the constructor's language and is shared by every getValue
     * call.
     */
    private Map<String, String> comQuestDataStageMessages;

    public ProfileFilterDescriptionCalcField(String language) {
        IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
        comQuestDataStageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
    }

    /**
     * Builds the key by prefixing "filter.", so id "abc" looks up "filter.abc", and returns null
     * when no such message exists.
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

        // The record must be a TargetFilter, or this cast throws ClassCastException.
        TargetFilter targetFilter = (TargetFilter) record;

        try {
            String description = getCustomFilterNameForId(targetFilter.getFilterClassId());
            // Only a null message triggers the profile lookup, and that lookup reuses the same
            // filter class id as the map key.
            return description == null
                    ?
                    ((IProfileFilter) ComQuestAPI.getProfile(targetFilter.getTarget().getAccountProfile().getProfileClassId()).getFilters().get
                            (targetFilter.getFilterClassId())).getDescription()
                    :
                    description;

        } catch (DefinitionClassNotAnnotated e) {
            // A DefinitionClassNotAnnotated from the profile lookup is printed rather than
            // rethrown, so the cell gets null.
            e.printStackTrace();
            return null;
        }

    }
}
