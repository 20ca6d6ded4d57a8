/*
 * Manages the persons of one target list. It serves an account- and list-scoped person grid that
 * validates emails on create and update. It also serves the account's person types as a combo box
 * and as an editable grid. Bulk deletion runs in a background worker kept in the session, and the
 * worker deletes whatever rows the current person filters select. File import starts a worker on
 * upload and is then polled by list id until it ends or fails. The target list itself is loaded
 * lazily and cached for the rest of the instance.
 */
package pt.bratevex.comquest.entities.backoffice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.events.EventException;

import pt.bratevex.comquest.business.api.exceptions.AccessNotAuthorized;
import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.objects.ProcessedEmails;
import pt.bratevex.comquest.entities.backoffice.workers.ImportPersonsFromExternalFileWorker;
import pt.bratevex.comquest.model.data.PersonType;
import pt.bratevex.comquest.model.data.TargetList;
import pt.bratevex.comquest.model.data.TargetListPerson;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessExecutor;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class AbstractTargetListPersons extends AbstractBackofficeStage {

	@Parameter(linkToForm = "listDetails")
	protected String contacts;
	@Parameter(linkToForm = "documentUpload")
	protected DocumentRepositoryEntry docEntry;
	@Parameter(constraints = "required", linkToForm = "listDetails")
	protected String email;
	@Parameter(constraints = "required", linkToForm = "listDetails")
	protected String name;
	@Parameter(linkToForm = "listDetails")
	protected String notes;
	/**
	 * The person filter fields narrow both the grid and the set of rows removed by deleteall.
	 */
	@Parameter(linkToForm = "personFilters")
	protected String personContactsFilter;
	@Parameter(linkToForm = "personFilters")
	protected String personEmailFilter;
	@Parameter(linkToForm = "personFilters")
	protected Long personIDFilter;
	@Parameter(linkToForm = "personFilters")
	protected String personNameFilter;
	@Parameter(linkToForm = "personFilters")
	protected String personNotesFilter;
	@Parameter(linkToForm = "listDetails",constraints="required")
	protected String personType;
	@Parameter(linkToForm = "personFilters")
	protected Long personTypeFilter;
	@InjectMessages
	protected Map<String, String> stageMessages;
	/**
	 * Identifies the list the persons belong to; the person grid and the import worker both depend
	 * on it.
	 */
	@Parameter
	protected Long targetListId;
	@Parameter(constraints = "required", linkToForm = "listDetails")
	protected Long type;
	@View(target = "comquest/bo/importPersonsFailure.jsp")
	protected ViewObject viewImportFailure;
	@View(target = "comquest/bo/importPersonsSuccess.jsp")
	protected ViewObject viewImportSuccess;
	
	/**
	 * Cache filled on first call to getTargetList.
	 */
	private TargetList			targetList = null;	

	
	@OnAJAX("deleteall")
	public ServerProcessResult deleteAllInstances() throws NumberFormatException, EventException, IdentityManagerException, MissingContextException, DataSetException, RuleGroupException, FlowException, InternalFrameworkException, ComQuestException, BusinessException {
		HashMap<String, Object>			paramsForProcess = new HashMap<String, Object>();

		// Checked before any worker is created, so a read-only user cannot start a bulk delete.
		if (user.isReadonlyUser())
		{
			throw new BusinessException("Read-only users cannot delete persons");
		}

		// Records are gathered only while no worker is stored in the session under this key; later
		// polling calls pass an empty parameter map.
		if (context.getSession().getAttribute("deleteInstancesWorker") == null)
		{
			paramsForProcess.putAll(context.getRequest().getParameters());
			// Uses the same filtered query as the persons grid, so "delete all" removes exactly
			// the rows the current filters match.
			paramsForProcess.put("records", getPersons().getRawData(context).getResults());
		}
		
		GenericServerProcessWorker process = GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {
				
				List<TargetListPerson> records = (List<TargetListPerson>) params.get("records");
				Integer total = records.size();
				Integer i = 0;
				for (TargetListPerson record : records) {
					// A failing delete is logged with its record and parameters, and the loop
					// moves on to the next record.
					try
					{
						comQuestDB.getTargetListPersonDataSet().delete(record.getId().toString());
					}
					catch (Exception e) {
						new BusinessException("Error deleting a target list person", e)
								.addToExceptionContext("Worker", worker)
								.addToExceptionContext("TargetListPerson", record)
								.addToExceptionContext(params)
								.log(LogLevel.ERROR);
					}
					// Progress still advances after a failure; with 3 records the worker reports
					// 1/3, 2/3 and 3/3.
					worker.notify("Executing...", ++i, total);
				}

			}
		}, context.getSession(), "deleteInstancesWorker", paramsForProcess, true);

		return process.getResultAndCleanupAfterFinish();
	}
	
	public String getAccountID() throws ComQuestException
	{
		return user.getAccountId().toString();
	}
	
	@OnAJAX("personTypes")
	protected IJSONResponse getPersonTypes() throws DataSetException, InternalFrameworkException, IdentityManagerException, ComQuestException {
		// Combo box of the account's person types, labelled by their description.
		JSONResponseDataSetComboBox<PersonType> response = new JSONResponseDataSetComboBox<PersonType>(comQuestDB.getPersonTypeDataSet(), "description");
		
		response.addFilter(new Filter(PersonType.FK().account().ID(), FilterType.EQUALS, user.getAccountId().toString()));
		
		return response;
	}
	
	
	@OnAJAX("personTypesForEdit")
	public IJSONResponse getPersonTypesForEdit() throws DataSetException, InternalFrameworkException, IdentityManagerException, ComQuestException, ConfigurationException {
		JSONResponseDataSetGrid<PersonType> response = new JSONResponseDataSetGrid<PersonType>(comQuestDB.getPersonTypeDataSet());
		
		// Scoped to the account through the account user's account entity.
		response.addFilter(new Filter(PersonType.FK().account().ID(), FilterType.EQUALS, user.getAccountUser().getAccount().getId().toString()));
		response.setHandleRESTActions(true, !user.isReadonlyUser(), !user.isReadonlyUser(), !user.isReadonlyUser(), null);
		
		if (context.getRequest().getRestAction() == RESTAction.POST)
		{
			// A new person type is always created under the current account.
			response.getBeanAttributesFromJSONRequestBody(context).put("account.id", user.getAccountId().toString());
		}
		
		return response;
	}
	
	@OnAJAX("persons")
	public IJSONResponse getPersons() throws DataSetException, EventException, IdentityManagerException, MissingContextException, RuleGroupException, InternalFrameworkException, ComQuestException, BusinessException {
		
		if (user.getAccountId() != null) {
			
			String[] fields = {"id", "name", "email", "contacts", "notes", TargetListPerson.FK().personType().ID()};
			JSONResponseDataSetGrid<TargetListPerson> response = new JSONResponseDataSetGrid<TargetListPerson>(comQuestDB.getTargetListPersonDataSet(), fields);
		    
			response.setHandleRESTActions(true, !user.isReadonlyUser(), !user.isReadonlyUser(), !user.isReadonlyUser(), null);
			
			// Read once for both the list-id injection and the email check below.
			Map<String, String> params = response.getBeanAttributesFromJSONRequestBody(context);
			if (context.getRequest().getRestAction() == RESTAction.POST)
			{
				// A new person goes only into a target list of the user's account
				if (getTargetList() == null || !getTargetList().getAccount().getId().equals(user.getAccountId()))
				{
					throw new AccessNotAuthorized("The target list " + targetListId + " is not of this account");
				}
				// Forces the new person into the requested list, whatever list id the client sent.
				params.put(TargetListPerson.FK().targetList().ID(), targetListId.toString());
			}
			if (context.getRequest().getRestAction() == RESTAction.POST || context.getRequest().getRestAction() == RESTAction.PUT)
			{
				String email = params.get("email");
				if (StringUtils.isNotBlank(email))
				{
					int emailCount = email.split(",").length;
					ProcessedEmails processedEmails = new ProcessedEmails().addMail("email", email);
					
					if (processedEmails.getEmails().size() != emailCount)
					{
						throw new BusinessException(stageMessages.get("invalidEmail"));
					}					
				}
			}
			
			response.addJoin(TargetListPerson.FK().personType(), JoinType.NORMAL);
			response.addJoin(TargetListPerson.FK().targetList().account(), JoinType.NORMAL);
			// Both the account filter and the list filter apply, so only persons of this account's
			// requested list are returned; targetListId must be set at this point.
			response.addFilter(new Filter(TargetListPerson.FK().targetList().account().ID(), FilterType.EQUALS, user.getAccountId().toString()));
			response.addFilter(new Filter(TargetListPerson.FK().targetList().ID(), FilterType.EQUALS, targetListId.toString()));
			response.addDefaultSort(new Sort(SortMode.DESCENDING, "id"));	
			
			if (personIDFilter != null) {
				response.addFilter(new Filter("id", FilterType.EQUALS, personIDFilter.toString()));
			}
			if (personTypeFilter != null) {
				response.addFilter(new Filter(TargetListPerson.FK().personType().ID(), FilterType.EQUALS, personTypeFilter.toString()));
			}
			if (StringUtils.isNotBlank(personNameFilter)) {
				response.addFilter(new Filter("name", FilterType.LIKE, personNameFilter));
			}
			if (StringUtils.isNotBlank(personEmailFilter)) {
				response.addFilter(new Filter("email", FilterType.LIKE, personEmailFilter));
			}		
			if (StringUtils.isNotBlank(personContactsFilter)) {
				response.addFilter(new Filter("contacts", FilterType.LIKE, personContactsFilter));
			}		
			if (StringUtils.isNotBlank(personNotesFilter)) {
				response.addFilter(new Filter("notes", FilterType.LIKE, personNotesFilter));
			}		
		
			return response;
		}
		
		return new JSONResponseGrid();
	}
	
	public TargetList getTargetList() throws DataSetException
	{
		// Loads once per instance and returns null while no list id is set; later calls reuse the
		// cached list.
		if (targetList == null && targetListId != null)
		{
			targetList = comQuestDB.getTargetListDataSet().get(targetListId.toString());
		}
		
		return targetList;		
	}
	
	
	@Init
	public void init()
	{
		// Maximum document size allowed for uploads
		context.getSession().addAttribute("MaxDocumentSize", 10*1024);
	}
	
	
	@OnAJAX("ProcessImportPersons")
	public synchronized ServerProcessResult startBatchImportacaoExcel()
	{
		// Finds the import worker stored in the session for this target list.
		ImportPersonsFromExternalFileWorker	importProcess = ImportPersonsFromExternalFileWorker.getProcessInSession(context.getSession(), targetListId); 
				
		if (importProcess != null)
		{
			// A finished or failed worker is removed from the session, but its result is still
			// returned this once so the client sees the final state.
			if (importProcess.getResult().isHasEnded() || importProcess.getResult().isHasFailed())
			{
				importProcess.clearSession();
			}
			
			return importProcess.getResult();
		}
		
		// Null means no import is running for this list.
		return null;
	}

	
	@OnSubmit("documentUpload")
	public ViewObject submitFile()
	{
		// Creates a fresh worker bound to the session, the list and the uploaded document.
		ImportPersonsFromExternalFileWorker	importProcess = new ImportPersonsFromExternalFileWorker(context.getSession(), targetListId, docEntry, stageMessages);
		
		importProcess.initializeFromSessionOrRequest(context);

		// Returns the success view once the worker is set up; the import's progress is then polled
		// through the ProcessImportPersons event.
		return viewImportSuccess;
	}
	
	
}
