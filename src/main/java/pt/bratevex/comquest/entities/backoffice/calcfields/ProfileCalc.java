/*
 * Shows the description of the profile whose ID is read from the record at a configured path. The
 * description can carry an optional "prefix: " label, and an unknown profile gives "n/a".
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class ProfileCalc extends AbstractCalcField {
	
	private String profileIDFieldPath;
	/**
	 * Stays null with the one-argument constructor, so no label is added.
	 */
	private String profilePrefix = null;
	
	public ProfileCalc(String profilePrefix, String profileIDFieldPath) {
		
		this.profilePrefix = profilePrefix;
		this.profileIDFieldPath = profileIDFieldPath;
		
	}
	
	public ProfileCalc(String profileIDFieldPath) {
		
		this.profileIDFieldPath = profileIDFieldPath;
		
	}

	
	@Override
	public String getOrderByField() {
		
		// Sorting always uses the survey's account-profile class ID path, whatever
		// profileIDFieldPath is.
		return Survey.FK().target().accountProfile().PROFILECLASSID();
		
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {

		IBeanAttributes bean = (IBeanAttributes) record;
		
		try {

			StringBuilder b = new StringBuilder();
			
			if (StringUtils.isNotBlank(profilePrefix)) {
				// With prefix "Owner" and a profile described as "Teacher" the cell reads "Owner:
				// Teacher", and with an unknown profile it reads "Owner: n/a".
				b.append(profilePrefix+": ");
			}
			
			IProfile<? extends IBeanAttributes> profile	= ComQuestAPI.getProfile(bean.getAttributeAsString(profileIDFieldPath));
			
			if ( profile == null ) {
				b.append("n/a");
			} else {
				b.append(profile.getDescription());
			}
			
			return b.toString();
			
		} catch (DefinitionClassNotAnnotated e) {
			
			// Only DefinitionClassNotAnnotated is handled here. The partly built text is dropped
			// and the cell is empty.
			e.printStackTrace();			
			
		} 
		
		return "";

	}

}
