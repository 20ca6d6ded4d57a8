/*
 * Provides back-office stages with the injected back-office user and helpers that read that user's
 * account restrictions and roles. The main helper turns the account user's comma-separated custom
 * parameters into a map from each restriction parameter's description to a readable value. It
 * resolves each value through the integrator that owns the parameter, using a list of values or an
 * AJAX combo-box event. The other helpers pass the same custom parameters, or the user's role
 * flags, through unchanged.
 */
package pt.bratevex.comquest.entities.backoffice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.exceptions.InvalidUserException;
import pt.bratevex.comquest.business.api.interfaces.IIntegratorAccount;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.entities.AbstractComQuestStage;
import pt.bratevex.dif.dem.annotations.comquest.InjectBackOfficeUser;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IJSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.taglibs.EventExecutionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class AbstractBackofficeStage extends AbstractComQuestStage {

	/**
	 * Process id name, kept here so that every back-office stage shares it.
	 */
	protected static final String GENERATE_PROCESS_ID 							= "generateSurveysProcessID";
	
	/**
	 * Injected by the framework; each method here dereferences it without a null check, so
	 * injection must happen before any of them is called.
	 */
	@InjectBackOfficeUser
	protected BackOfficeUserComQuest user;
	
	/**
	 * @return the user
	 */
	public BackOfficeUserComQuest getUser() {
		return user;
	}

	protected Map<String, String> getUserRestrictParamsDesc() throws InternalFrameworkException, IdentityManagerException, DataSetException, ComQuestException, ConfigurationException {
		
		// Only read-only users with non-blank custom parameters get a map; every other case falls
		// through to the null return below.
		if (user.isReadonlyUser() && StringUtils.isNotBlank(user.getAccountUser().getCustomParams())) {
			Map<String, String>	restrictionParams = new HashMap<String, String>();
			String[]			paramsList = user.getAccountUser().getCustomParams().split(",");
		
			// Each entry must have the form prefix$paramID=value, for example "p1$x=5" gives
			// prefix "p1", paramID "x" and value "5".
			for (String keyPair: paramsList) {
				String[]				integratorParamID = keyPair.split("\\$");
				String					integratorPrefix = integratorParamID[0];
				String[]				paramKeyValue = integratorParamID[1].split("=");
				String					paramID = paramKeyValue[0];
				String					paramValue = paramKeyValue[1];
				// Starts as the raw value, so a parameter with neither a list of values nor an
				// AJAX event is shown as stored.
				String					paramValueDesc = paramKeyValue[1];
				IIntegratorAccount		integrator = ComQuestAPI.getIntegrator(integratorPrefix).getAccountInstance(getUser().getAccountId());
				ParameterDefintion		integratorParam = integrator.getRestrictUserAccessParam(paramID);
				
				if (integratorParam.getLovEntries() != null) {
					paramValueDesc = integratorParam.getLovEntries().get(paramValue);
				}
				else if (StringUtils.isNotBlank(integratorParam.getLovAjaxEvent())) {
					// Assumes the concrete stage is also an IStageInstance, because the AJAX event
					// is run against it.
					IStageInstance	stageInstance = (IStageInstance) this;
					
					// The event handler needs the account id in the request to build its combo-box
					// entries for this account.
					stageInstance.getContext().getRequest().addParameter("accountID", getUser().getAccountId());
					
					IJSONResponseComboBox jsonResponse = (IJSONResponseComboBox) EventExecutionUtils.getAJAXResponse(stageInstance, integratorParam.getLovAjaxEvent());
				
					paramValueDesc = jsonResponse.getDescValueForID(context, paramValue);
				}
					
				// Keyed by the parameter description, so two entries whose parameters share a
				// description keep only the last value.
				restrictionParams.put(integratorParam.getDescription(), paramValueDesc);
			}
			
			return restrictionParams;
		}
		
		// Callers must handle null here, not an empty map.
		return null;		
	}
	
	protected List<String> getUserRestrictParamsForFilter() throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, DefinitionClassNotAnnotated, ConfigurationException {
		return ComQuestUtils.getUserRestrictParamsForFilter(user.getAccountUser().getCustomParams());
	}
	
	public boolean isBOAdmin() throws IdentityManagerException {
		return user.isAccountAdmin();
	}
	
	public boolean isReadonly() throws IdentityManagerException {
		return user.isReadonlyUser();
	}
	
}
