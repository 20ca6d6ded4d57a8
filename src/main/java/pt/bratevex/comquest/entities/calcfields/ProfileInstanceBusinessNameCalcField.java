/*
 * Resolves the business name of a profile instance that is reached through a configurable
 * attribute path on each grid record. It first reads the "businessName" attribute under that path.
 * If that value is blank, it reads the profile class id, account id and parameter list under the
 * same path and asks the profile for that instance's user business name. A failure in this
 * fallback is logged as an error, and the blank value from the first read is returned.
 */
package pt.bratevex.comquest.entities.calcfields;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

/**
 * Calc Field to get the business name (where the user came from) of the current user (profile instance)
 */
public class ProfileInstanceBusinessNameCalcField extends AbstractCalcField {
	
	/**
	 * Dot-separated prefix put in front of every attribute read; for example, "pi" reads
	 * "pi.businessName".
	 */
	private String profileInstancePath;

	public ProfileInstanceBusinessNameCalcField(String profileInstancePath) {
		this.profileInstancePath	= profileInstancePath;
	}
	
	@Override
	public String getOrderByField() {
		// Sorting uses the stored businessName attribute, so rows filled only by the fallback sort
		// as if blank.
		return profileInstancePath + "." + "businessName";
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		IBeanAttributes beanRecord	= (IBeanAttributes) record;
		
		//Try getting the value from the profile's instance entity
		String businessNameValue	= beanRecord.getAttributeAsString(profileInstancePath + "." + "businessName");
		
		if(StringUtils.isBlank(businessNameValue)) {
			
			//Fallback: use the service method to get the profile instance value
			
			String profileClassID 	= beanRecord.getAttributeAsString(profileInstancePath + "." + ProfileInstance.FK().accountProfile().PROFILECLASSID());
			// All three fallback inputs come from the same path, so the instance is the one the
			// record points at.
			String accountID		= beanRecord.getAttributeAsString(profileInstancePath + "." + ProfileInstance.FK().accountProfile().account().ID());
			
			try {
				
				String parameterList 						= beanRecord.getAttributeAsString(profileInstancePath + "." + "parameterList");
				// Long.parseLong throws when accountID is null or not numeric; that case is caught
				// below like any other error.
				businessNameValue							= ComQuestAPI.getProfile(profileClassID).getInstance(Long.parseLong(accountID), parameterList).getInstanceUserBusinessName();
				
			} catch(Exception e) {
				// The exception is only built to be logged with the record in its context; nothing
				// is thrown, so the caller still gets the first, blank value.
				new BusinessException("Error getting the the business name (where the user came from) of the current user (profile instance)", e).addToExceptionContext("Record", record).log(LogLevel.ERROR);
			}
		}
		
		return businessNameValue;
	}

}
