/*
 * Back-office AJAX data source restricted to three groups. It answers combo-box requests with the
 * surveys of the logged-in back-office user's account, and with the survey states translated into
 * the request's language. Each handler builds a response object and returns it.
 */
package pt.bratevex.comquest.entities;

import com.google.inject.Inject;

import pt.bratevex.comquest.business.api.exceptions.InvalidUserException;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.security.AccessControl;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetComboBox;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name="ComQuest data proxy for BackOffice", service="ComQuestDataService")
@AccessControl(groups="AccountAdministrators,BackOffice,BackOfficeReadonly")
public class ComQuestDataBO {

	@Context
	IDIFContext context;

	@Inject
	IComQuestService dataService;

	/**
	 * A new wrapper over the current context is built on every call.
	 */
	private BackOfficeUserComQuest getBOUser() {
		return new BackOfficeUserComQuest(context);
	}
	
	@OnAJAX("surveys")
	public IJSONResponse getSurveys () throws DataSetException, InternalFrameworkException, IdentityManagerException, InvalidUserException, ConfigurationException {
		// Surveys are listed by their title field.
		JSONResponseDataSetComboBox<Survey> response = new JSONResponseDataSetComboBox<Survey>(dataService.getSurveyDataSet(), "title");
		// Limits the list to surveys of the user's own account, comparing the account ID as a
		// string; errors from resolving the back-office user propagate to the caller.
		response.addFilter(new Filter(Survey.FK().account().ID(), FilterType.EQUALS, getBOUser().getAccountUser().getAccount().getId().toString()));
		return response;
	}
	
	@OnAJAX("surveyStates")
	public IJSONResponse getSurveyStates () throws DataSetException, InternalFrameworkException, IdentityManagerException, InvalidUserException {
		JSONResponseComboBox response = new JSONResponseComboBox();
		// States are translated using the current context language.
		response.setRecords(SurveyStates.getStateTranslations(context.getLanguage()));
		return response;
	}
}
