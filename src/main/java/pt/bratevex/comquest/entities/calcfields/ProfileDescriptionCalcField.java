/*
 * Produces a localized profile description for a grid cell. The constructor loads the ComQuestData
 * stage messages for one language once, using the manager from the IoC registry. For each record,
 * getValue reads a profile class identifier at a configured path and returns the message
 * "profile." plus that identifier. If that message is absent, it falls back to the description
 * declared by the profile definition.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.entities.ComQuestData;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public class ProfileDescriptionCalcField extends AbstractCalcField {
	
	private Map<String, String> comQuestDataStageMessages;
	private String pathToProfile;
	
	public ProfileDescriptionCalcField(String pathToProfile, String language) {
		IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
		comQuestDataStageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
		this.pathToProfile = pathToProfile;
	}
	
	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		String profileClassIdentifier = null;
		// Objects implementing IBeanAttributes are read through their own attribute accessor;
		// anything else goes through a BeanUtils property path.
		if (record instanceof IBeanAttributes) 
			profileClassIdentifier = ((IBeanAttributes) record).getAttributeAsString(pathToProfile);
		else {
			try {
				profileClassIdentifier = BeanUtils.getProperty(record, pathToProfile);
			} catch (Exception e) {
				// On a failed read the error is logged and the identifier stays null, so null is
				// returned.
				new BusinessException("Error retrieving profile ID from the given record", e).addToExceptionContext("Record", record).addToExceptionContext("attribute", pathToProfile).log(LogLevel.ERROR);
			}
		}
		
		if (profileClassIdentifier != null) {
			try {
				String description = comQuestDataStageMessages.get("profile." + profileClassIdentifier);
				// Example: identifier P is looked up as "profile.P"; the API is consulted only
				// when that message is missing.
				return description == null ? ComQuestAPI.getProfile(profileClassIdentifier).getDescription() : description;
				
			} catch (DefinitionClassNotAnnotated e) {
				// An unannotated profile definition class yields null.
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

}
