/*
 * Supplies grid cell text for a TargetGenerator record. For "generatorDescription" it prefers a
 * language-specific message keyed "generator." plus the generator class id. When no such message
 * exists, it falls back to the description of the generator registered under that id on the
 * target's account profile. For "titleTemplateDefault" it reads that generator's default title
 * template. The message map is loaded once in the constructor, so an instance serves a single
 * language, and any other field id yields null.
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

public class ProfileGeneratorCalcField extends AbstractCalcField {
	
	/**
	 * Messages of the ComQuestData stage for the constructor's language; only read after
	 * construction.
	 */
	private Map<String, String> comQuestDataStageMessages;
	
	public ProfileGeneratorCalcField(String language) {
		// The manager is fetched from the IoC registry once here, not on every cell.
		IDEMManager demManager = ((IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class));
		
		this.comQuestDataStageMessages = demManager.getStage(ComQuestData.class.getSimpleName()).getMessagesForLanguage(language);
	}
	
	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID)
			throws ConfigurationException {
		
		TargetGenerator tg		= (TargetGenerator) record;
		
		try {
			
			if("generatorDescription".equals(calcFieldID)) {
				
				String generatorDescription = this.comQuestDataStageMessages.get("generator." + tg.getGeneratorClassId());
				
				// Example: generator class id "abc" looks up "generator.abc"; if that key has no
				// message, the generator object supplies its own description.
				return generatorDescription == null ? ((IProfileGenerator) ComQuestAPI.getProfile(tg.getTarget().getAccountProfile().getProfileClassId()).getGenerators().get(tg.getGeneratorClassId())).getDescription() : generatorDescription;
				
			} else if("titleTemplateDefault".equals(calcFieldID)) {
				
				return ((IProfileGenerator) ComQuestAPI.getProfile(tg.getTarget().getAccountProfile().getProfileClassId()).getGenerators().get(tg.getGeneratorClassId())).getTitleTemplateDefault();
			}
			
		} catch (DefinitionClassNotAnnotated e) {
			// The stack trace is printed and control falls through to the final null, so the cell
			// shows no value instead of failing.
			e.printStackTrace();
		}
		
		return null;
	}

}
