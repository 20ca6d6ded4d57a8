/*
 * Builds a cell saying who reviews and who validates a record. The reviewer part joins a user
 * description and a profile description with " | ". The validator follows on a new HTML line after
 * a bold label. Any of the three field paths may be blank to skip its part, and the messages map
 * supplies the "user", "profile" and "validator" labels. User descriptions come from the static
 * getUserDesc, which reads names from IdentityManagerCache.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.ArrayList;
import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.utils.identity.IdentityManagerCache;
import pt.bratevex.dif.utils.identity.UserBean;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class RevisorValidatorCalc extends AbstractCalcField {
	
	private final String userIDFieldPath;
	private final String profileClassIDFieldPath;
	private final String validatorUserIDFieldPath;
	private final Map<String, String> messages;
	
	public RevisorValidatorCalc(String userIDFieldPath, String profileClassIDFieldPath, String validatorUserIDFieldPath, Map<String, String> messages) {
		
		this.userIDFieldPath 			= userIDFieldPath;
		this.profileClassIDFieldPath 	= profileClassIDFieldPath;
		this.validatorUserIDFieldPath   = validatorUserIDFieldPath;
		this.messages					= messages;
		
	}
	
	/**
	 * For a user with name "Admin" and ID "adm" and prefix "User" this gives "User: Admin (adm)".
	 * A user with no name gives "User: adm", an ID missing from the cache gives "User: " followed
	 * by the raw ID, and a blank ID gives "".
	 */
	public static String getUserDesc(String userID, String prefix) {
		
		StringBuilder b = new StringBuilder();
		UserBean user = null;
		
		if (StringUtils.isNotBlank(userID)) {
			
			try {
				
				// A lookup failure is printed and treated like a user that was not found.
				user = IdentityManagerCache.getUsersCache(false).get(userID);
				
			} catch (IdentityManagerException e) {
				e.printStackTrace();
			} catch (DataSetException e) {
				e.printStackTrace();
			}
			
		}
		
		if (user != null) {
			
			if (StringUtils.isNotBlank(prefix)) {
				b.append(prefix + ": ");
			}
			
			// nvl picks the name and falls back to the ID. The ID is added in parentheses only
			// when a name exists, so it is never shown twice.
			b.append(StringUtils.nvl(user.getUser().getName(), user.getUser().getID()));
		
			if ( StringUtils.isNotBlank(user.getUser().getName()) ) {
				b.append(" ("+user.getUser().getID()+")");
			}
			
		} else if (StringUtils.isNotBlank(userID)) {
			
			if (StringUtils.isNotBlank(prefix)) {
				b.append(prefix + ": ");
			}
			
			b.append(userID);
			
		}
		
		return b.toString();
	} 

	@Override
	public String getOrderByField() {
		
		// Sorting uses the user path, or the profile path when the user path is null.
		return StringUtils.nvl(userIDFieldPath, profileClassIDFieldPath);
		
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		
		IBeanAttributes bean = (IBeanAttributes) record;
		StringBuilder result = new StringBuilder();
		ArrayList<String> revisorResults = new ArrayList<String>();
			
		if (StringUtils.isNotBlank(userIDFieldPath)) {
			
			String userID = bean.getAttributeAsString(userIDFieldPath);
			String userDesc = getUserDesc(userID, messages.get("user"));
			
			if (StringUtils.isNotBlank(userDesc)) {
				revisorResults.add(userDesc);
			}
			
		}
		
		if (StringUtils.isNotBlank(profileClassIDFieldPath)) {
			
			String profileClassID = bean.getAttributeAsString(profileClassIDFieldPath);
			// The profile part is added only when the record has a profile ID. If the profile is
			// not found or its description fails, the whole "Profile: " entry is dropped.
			if (StringUtils.isNotBlank(profileClassID)) {
				
				StringBuilder b = new StringBuilder();
				b.append(messages.get("profile")+": ");
				
				IProfile<? extends IBeanAttributes> profile	= ComQuestAPI.getProfile(profileClassID);
						
				if ( profile != null ) {
					try {
						b.append(profile.getDescription());
						revisorResults.add(b.toString());
					} catch (DefinitionClassNotAnnotated e) {
						e.printStackTrace();
					}
				}
			}
			
		} 

		// For example ["User: Admin (adm)", "Profile: Reviewer"] becomes "User: Admin (adm) |
		// Profile: Reviewer".
		result.append(CollectionUtils.listToSeparatedString(revisorResults, " | "));
		
		if (StringUtils.isNotBlank(validatorUserIDFieldPath)) {
			
			String validatorUserID = bean.getAttributeAsString(validatorUserIDFieldPath);
			if (StringUtils.isNotBlank(validatorUserID)) {
				
				// The break is added only after a reviewer part, so a cell holding only the
				// validator does not start with a blank line.
				if (result.length() > 0)
					result.append("<br/>");
				
				result.append("<b>"+messages.get("validator")+"</b>: ");
				// No prefix is passed because the bold label already comes before the name.
				result.append(getUserDesc(bean.getAttributeAsString(validatorUserIDFieldPath), null));
				
			}
			
		}
		
		return result.toString();
	}

}
