package pt.bratevex.comquest.entities.backoffice;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.events.EventException;

import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.entities.backoffice.calcfields.TargetListListActionCalcFieldActions;
import pt.bratevex.comquest.entities.backoffice.calcfields.TargetListTotalPersonsCalcField;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.comquest.model.data.TargetList;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseGrid;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Backs the target-list grid of an account. Each target list created or updated through the grid
 * is mirrored by a companion Target. That Target's internal key embeds the list id and its
 * description follows the list title. When the Target is first made, a TargetFilter is also
 * created that selects persons by that list id. Deleting a list deletes its companion Target, but
 * only after the list has been confirmed as the current account's. A separate event duplicates a
 * list through the business rules.
 */
public abstract class AbstractTargetListList extends AbstractBackofficeStage {

	@Parameter(linkToForm="listDetails",constraints="required")
	protected String description;
	@Parameter(linkToForm="listFilters")
	protected Long listIDFilter;
	@Parameter(linkToForm="listFilters")
	protected String listTitleFilter;
	
	@InjectMessages
	protected Map<String, String> stageMessages;
	@Parameter
	protected Long targetListId;
	@Parameter(linkToForm="listDetails",constraints="required")
	protected String title;
	
	
	/**
	 * Subclasses supply the row actions offered for each list.
	 */
	public abstract ArrayList<Action> getActions();
	
	@OnAJAX("targetLists")
	public IJSONResponse getTargetLists() throws DataSetException, EventException, IdentityManagerException, MissingContextException, RuleGroupException, InternalFrameworkException, ComQuestException, ConfigurationException {
		
		// Without an account the caller gets an empty grid, and no REST action is applied.
		if (user.getAccountId() != null) {
			
			JSONResponseDataSetGrid<TargetList> response = new JSONResponseDataSetGrid<TargetList>(comQuestDB.getTargetListDataSet());
		    
			// Three of the REST flags follow the read-only state, so read-only users cannot use
			// the actions those flags enable.
			response.setHandleRESTActions(true, !user.isReadonlyUser(), !user.isReadonlyUser(), !user.isReadonlyUser(), null);
			
			if (context.getRequest().getRestAction() == RESTAction.POST)
			{
				// Overwrites any account id sent by the client, so a new list is always created
				// under the current user's account.
				response.getBeanAttributesFromJSONRequestBody(context).put(TargetList.FK().account().ID(), user.getAccountId().toString());
			}
			
			response.addCalculatedField("persons", new TargetListTotalPersonsCalcField(user.getAccountId()));
			response.addCalculatedField("actions", new TargetListListActionCalcFieldActions(stageMessages, getUser()));
			
			response.addJoin(TargetList.FK().account(), JoinType.NORMAL);
			// Restricts every read to the current account's lists.
			response.addFilter(new Filter(TargetList.FK().account().ID(), FilterType.EQUALS, user.getAccountId().toString()));
			response.addDefaultSort(new Sort(SortMode.DESCENDING, "id"));
			response.getFieldsToExcludeFromExport().add("title");
			
			if (listIDFilter != null) {
				response.addFilter(new Filter("id", FilterType.EQUALS, listIDFilter.toString()));
			}
			if (StringUtils.isNotBlank(listTitleFilter)) {
				response.addFilter(new Filter("title", FilterType.LIKE, listTitleFilter));
			}		
					

			// Export requests are left out so that an export never creates or renames a companion
			// Target.
			if ((context.getRequest().getRestAction() == RESTAction.POST || context.getRequest().getRestAction() == RESTAction.PUT) && !"exportToExcel".equals(context.getRequest().getParameter("_event")))
			{			
				// Runs the insert or update now, so that the saved list, with its id, can be read
				// back from the action response.
				response.getResponse(context);
				TargetList targetListInstance = response.getActionResponse().getData();
								
				if (targetListInstance != null) {
					Query<Target> queryTarget = comQuestDB.getTargetDataSet().query();
					// For example, list id 42 gives the key "TARGET_LIST:ID=42".
					queryTarget.equals("internalKey", "TARGET_LIST:ID=" + targetListInstance.getId());
					
					Target targetListInternalTargetInstance = queryTarget.singleValue();
					
					// Skips any write when the companion exists and its description already equals
					// the list title.
					if (targetListInternalTargetInstance == null || !targetListInternalTargetInstance.getDescription().equals(targetListInstance.getTitle()))
					{	
						if (targetListInternalTargetInstance == null)
						{
							// The companion is attached to the account's profile whose class id is
							// "person".
							AccountProfile accountProfile = comQuestDB.getAccountProfileDataSet().query()
																.equals("profileClassId", "person")
																.equals(AccountProfile.FK().account().ID(), user.getAccountId().toString()).singleValue();
							targetListInternalTargetInstance = new Target();
							targetListInternalTargetInstance.setAccountProfile(accountProfile);
							targetListInternalTargetInstance.setDescription(targetListInstance.getTitle());						
							targetListInternalTargetInstance.setInternalKey("TARGET_LIST:ID=" + targetListInstance.getId());
							targetListInternalTargetInstance = comQuestDB.getTargetDataSet().insert(targetListInternalTargetInstance);
							
							TargetFilter targetfilter = new TargetFilter();
							targetfilter.setTarget(targetListInternalTargetInstance);
							targetfilter.setFilterClassId("personAttributes");
							// For list 42 this stores
							// [{"key":"targetList.id","operation":"EQUALS","value":"42"}], so the
							// Target matches the persons of that list.
							targetfilter.setParameterList("[{\"key\":\"targetList.id\",\"operation\":\"EQUALS\",\"value\":\"" + targetListInstance.getId() + "\"}]");
							targetfilter = comQuestDB.getTargetFilterDataSet().insert(targetfilter);
						}
						else
						{
							targetListInternalTargetInstance.setDescription(targetListInstance.getTitle());
							targetListInternalTargetInstance = comQuestDB.getTargetDataSet().update(targetListInternalTargetInstance);
						}
					}
				}				
			}
			else if (context.getRequest().getRestAction() == RESTAction.DELETE)
			{
				Object targetListID = context.getRequest().getParameter("id");
				// Ownership must be checked before the delete runs, because afterwards the list
				// row is gone and the query would find nothing.
				boolean belongsToAccount = targetListID != null
						&& comQuestDB.getTargetListDataSet().query()
								.equals("id", targetListID.toString())
								.equals(TargetList.FK().account().ID(), user.getAccountId().toString())
								.singleValue() != null;
				
				// Performs the delete through the grid's REST handling.
				response.getResponse(context);
				
				// The companion Target is removed only for a list that belonged to this account.
				if (belongsToAccount)
				{
					Query<Target> queryTarget = comQuestDB.getTargetDataSet().query();
					queryTarget.equals("internalKey", "TARGET_LIST:ID=" + targetListID);
					
					Target targetListInternalTargetInstance = queryTarget.singleValue();
					
					if (targetListInternalTargetInstance != null)
					{
						comQuestDB.getTargetDataSet().delete(targetListInternalTargetInstance.getId().toString());
					}
				}
			}
			
			return response;
		}
		
		return new JSONResponseGrid();
	}
	
	@OnAJAX("makeCopy")
	public Boolean makeTargetListCopy() throws DataSetException, MissingContextException, RuleGroupException {
		
		if (targetListId != null) {
			
			// True when the rules return a copy; false when duplication yields null or no list id
			// was sent.
			return getComQuestRules().duplicateTargetList(targetListId) != null;
			
		}
		
		return false;
	}
	
}
