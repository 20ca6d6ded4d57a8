/*
 * Produces a localized integrator description for a grid cell. The constructor fetches the
 * ComQuestData stage messages for one language once, through the manager registered in the IoC
 * registry. For each record, getValue reads an integrator identifier at a configured path and
 * looks up the message "integrator." plus that identifier. When no such message exists, it falls
 * back to the integrator definition's own description.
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

public class IntegratorDescriptionCalcField extends AbstractCalcField {
	
	private Map<String, String> comQuestDataStageMessages;
	private String pathToIntegrator;
	
	public IntegratorDescriptionCalcField(String pathToIntegrator, String language) {
		IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
		comQuestDataStageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
		this.pathToIntegrator = pathToIntegrator;
	}
	
	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		String integratorClassIdentifier = null;
		// Records implementing IBeanAttributes use their own accessor; any other object is read
		// through a Commons BeanUtils property path.
		if (record instanceof IBeanAttributes) 
			integratorClassIdentifier = ((IBeanAttributes) record).getAttributeAsString(pathToIntegrator);
		else {
			try {
				integratorClassIdentifier = BeanUtils.getProperty(record, pathToIntegrator);
			} catch (Exception e) {
				// A failed property read is only logged, leaving the identifier null so the cell
				// shows null.
				new BusinessException("Error getting integrator Id from the given object", e).addToExceptionContext("Record", record).addToExceptionContext("attribute", pathToIntegrator).log(LogLevel.ERROR);
			}
		}
		
		if (integratorClassIdentifier != null) {
			try {
				String description = comQuestDataStageMessages.get("integrator." + integratorClassIdentifier);
				// For identifier X the key is "integrator.X"; only a missing message triggers the
				// definition lookup.
				return description == null ? ComQuestAPI.getIntegrator(integratorClassIdentifier).getDescription() : description;
				
			} catch (DefinitionClassNotAnnotated e) {
				// An identifier whose definition class is unannotated yields null.
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

}
