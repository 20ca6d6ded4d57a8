/*
 * Builds the text shown in a grid's calculated column for a TargetGenerator record. The
 * constructor loads the ComQuestData stage messages for the given language through the DEM manager
 * from the IoC registry. getValue first looks up "generator.<generator class id>" in those
 * messages. Only when that message is missing does it ask the target account's profile for the
 * generator under that id and return its own description.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.entities.ComQuestData;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.config.ConfigurationException;

public class ProfileGeneratorDescriptionCalcField extends AbstractCalcField {

    /**
     * Holds message key to text pairs for one language, filled once at construction.
     */
    private Map<String, String> comQuestDataStageMessages;

    public ProfileGeneratorDescriptionCalcField(String language) {
        IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
        comQuestDataStageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
    }

    @Override
    public String getOrderByField() {
        return null;
    }

    @Override
    public String getValue(Object record, String calcFieldID) throws ConfigurationException {

        // Any record that is not a TargetGenerator fails here with ClassCastException.
        TargetGenerator targetGenerator = (TargetGenerator) record;

        try {
            // Generator id "g1" gives key "generator.g1"; null here means no localized text
            // exists.
            String description = comQuestDataStageMessages.get("generator." + targetGenerator.getGeneratorClassId());
            return description == null
                    ?
                    ((IProfileGenerator) ComQuestAPI.getProfile(targetGenerator.getTarget().getAccountProfile().getProfileClassId()).getGenerators
                            ().get(targetGenerator.getGeneratorClassId())).getDescription()
                    :
                    description;
        } catch (DefinitionClassNotAnnotated e) {
            // Annotation failures from the profile lookup are only printed, and null is returned
            // as the value.
            e.printStackTrace();
            return null;
        }

    }
}
