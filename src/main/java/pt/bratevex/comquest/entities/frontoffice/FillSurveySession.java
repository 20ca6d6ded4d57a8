/*
 * Keeps, in the user's session, the navigation state for filling one survey instance, which can be
 * a composite survey with child sections. getFromSessionOrCreate reuses the stored object while
 * the same main instance is requested, and otherwise builds and stores a new one. A null current
 * index stands for the index page of a composite survey or for a plain survey; otherwise it points
 * into childSurveyInstanceIDs. nextSurveyInstance and previousSurveyInstance move that index.
 * updateSurveyInstance and refreshInstances keep the held instances current.
 */
package pt.bratevex.comquest.entities.frontoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.business.utils.SurveyType;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.QuestionPage;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.SortMode;

public class FillSurveySession {
	
	/**
	 * A single attribute name, so each session holds at most one fill state, and opening another
	 * instance replaces it.
	 */
	private final static String  CONTROL_VAR_IN_SESSION_ID = "FILL_SURVEY_SESSION_CONTROL_VAR"; 
	
	private List<Long>					 childSurveyInstanceIDs = null;
	private Map<Long, SurveyInstance>	 childSurveyInstances = null;
	private List<Survey>				 childSurveys = null;
	private boolean					     groupAsOne;
	private boolean 					 hasPagesEnabled = false;
	private boolean					     isCompositeSurvey = false;
	private Survey						 survey = null;
	private SurveyInstance				 surveyInstance = null;
	private Integer						 surveyInstanceCurrentIndex = null; //Null - Header page or Single Survey 
	private Long 						 surveyInstanceID = null;
	
	
	/**
	 * Reuses the stored state only when its main instance ID matches. forceRefresh reloads the
	 * instances but keeps the current index.
	 */
	public static FillSurveySession getFromSessionOrCreate(IDIFSession session, Long surveyInstanceID, boolean forceRefresh) throws DataSetException{
		FillSurveySession sessionVar = (FillSurveySession) session.getAttribute(CONTROL_VAR_IN_SESSION_ID);
		if(sessionVar == null || !sessionVar.getMainSurveyInstance().getId().equals(surveyInstanceID)) {
			sessionVar = new FillSurveySession(surveyInstanceID);
			session.addAttribute(CONTROL_VAR_IN_SESSION_ID, sessionVar);
		} else {
			if(forceRefresh){
				sessionVar.refreshInstances();
			}
		}
		return sessionVar;
	}
	
	/**
	 * A form counts as paged only when its page mode is 'P' and at least one question page exists
	 * for it. A null form gives false.
	 */
	private boolean checkFormForPagesEnabled(Form form) throws DataSetException {
		boolean hasPages = false;
		if(form != null && Character.valueOf('P').equals(form.getPageMode())) {
			IComQuestService comQuestDB = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			hasPages = comQuestDB.getQuestionPageDataSet().query().equals(QuestionPage.FK().form().ID(), form.getId().toString()).count()>0;
		}
		return hasPages;
	}

	public FillSurveySession(Long surveyInstanceID) throws DataSetException {
		IComQuestService comQuestDB = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		
		this.surveyInstance = comQuestDB.getSurveyInstanceDataSet().query()
			.equals("id", surveyInstanceID.toString())
			.addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL)
			.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL)
			.addJoin(SurveyInstance.FK().survey().form(), JoinType.NORMAL)
			.singleValue();
		this.surveyInstanceID = this.surveyInstance.getId();
		survey = this.surveyInstance.getSurvey();
		// Group-as-one surveys never use pages, so the page check is skipped for them.
		groupAsOne = (new Character('Y')).equals(survey.getGroupAsOne());
		this.hasPagesEnabled = groupAsOne? false : checkFormForPagesEnabled(this.surveyInstance.getSurvey().getForm());
		this.isCompositeSurvey = SurveyType.COMPOSITE.equals(survey.getSurveyType());
		this.surveyInstanceCurrentIndex = null;	
		if(isCompositeSurvey) {
			// Child surveys are ordered by position and then by ID, which fixes the order of the
			// sections.
			childSurveys = comQuestDB.getSurveyDataSet().query()
				.equals(Survey.FK().survey().ID(), survey.getId().toString())
				.addJoin(Survey.FK().form(), JoinType.NORMAL)
				.sortBy("position", SortMode.ASCENDING)
				.sortBy("id", SortMode.ASCENDING)
				.asList();
			//Pages are enabled if any child survey's form has pages
			for (Iterator<Survey> surveyIter = childSurveys.iterator(); !hasPagesEnabled && surveyIter.hasNext();) {
				hasPagesEnabled = checkFormForPagesEnabled(surveyIter.next().getForm());
			}			
			childSurveyInstanceIDs = new ArrayList<>();				
			childSurveyInstances = new HashMap<>();			
			for(Survey childSurvey: childSurveys) {  
				// Only instances that belong to the same profile instance as the main instance are
				// taken, ordered by title and then by ID.
				List<SurveyInstance> instances = comQuestDB.getSurveyInstanceDataSet().query()
								.equals(SurveyInstance.FK().survey().ID(), childSurvey.getId().toString())
								.equals(SurveyInstance.FK().profileInstance().ID(), surveyInstance.getProfileInstance().getId().toString())
								.addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL)
								.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL)
								.sortBy("title")
								.sortBy("id")
								.asList();
				for(SurveyInstance instance: instances){
					childSurveyInstanceIDs.add(instance.getId());
					childSurveyInstances.put(instance.getId(), instance);
					// For a group-as-one child only the first instance in that order is kept.
					if((new Character('Y')).equals(childSurvey.getGroupAsOne())) { //No need to check other instances
						break;
					}
				}
			}
		}		
	}
	
	
	/**
	 * On a composite survey this returns to the index page, that is, the main instance.
	 */
	public SurveyInstance firstSurveyInstance() {
		if(isCompositeSurvey)
			surveyInstanceCurrentIndex = null;
		return getCurrentSurveyInstance();
	}
	
	/**
	 * Resolves the IDs in order, so sections follow the order of childSurveyInstanceIDs.
	 */
	public List<SurveyInstance> getChildSurveyInstances(){
		ArrayList<SurveyInstance> list = new ArrayList<>();
		for(Long instanceID: childSurveyInstanceIDs) {
			list.add(childSurveyInstances.get(instanceID));
		}
		return list;
	}
	
	public SurveyInstance getCurrentSurveyInstance() {
		if(isCompositeSurvey && surveyInstanceCurrentIndex == null)
			return surveyInstance;
		else if (isCompositeSurvey && surveyInstanceCurrentIndex != null)
			return childSurveyInstances.get(childSurveyInstanceIDs.get(surveyInstanceCurrentIndex));
		else
			return surveyInstance;
	}
	
	public SurveyInstance getMainSurveyInstance() {
		return surveyInstance;
	}
	
	/**
	 * One-based for display: index 0 gives 1, and the index page gives null.
	 */
	public Integer getSectionIndex() {
		return surveyInstanceCurrentIndex == null? null : surveyInstanceCurrentIndex+1;
	}

	public Integer getSectionTotal() {
		return getChildSurveyInstances().size();
	}
	
	public boolean hasPages() {
		return hasPagesEnabled;
	}
	
	public boolean isCompositeSurvey() {
		return isCompositeSurvey;
	}
	
	public boolean isGroupAsOne() {
		return groupAsOne;
	}

	public boolean isIndexPage() {
		return isCompositeSurvey && surveyInstanceCurrentIndex == null;
	}
	
	/**
	 * Index page counts as not last. With three sections only index 2 is last. A plain survey is
	 * always on its last page.
	 */
	public boolean isLastPage() {
		if(isCompositeSurvey()) {
			return Integer.valueOf(getChildSurveyInstances().size()-1).equals(surveyInstanceCurrentIndex);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Steps one section forward, or from the index page to section 0, then skips sections that are
	 * no longer pending up to the last one. If it still lands on a non-pending section, it falls
	 * back to the index page. With sections [submitted, pending, submitted] starting from the
	 * index page, it stops at 1.
	 */
	public SurveyInstance nextSurveyInstance() {
		if(isCompositeSurvey && surveyInstanceCurrentIndex == null) {
			if(!childSurveyInstanceIDs.isEmpty())
				surveyInstanceCurrentIndex = 0;
		}
		else if (isCompositeSurvey && surveyInstanceCurrentIndex < childSurveyInstanceIDs.size()-1) {
			surveyInstanceCurrentIndex++;
		}
		
		// If the current Survey Instance is already submited, move to the next one 
		while(surveyInstanceCurrentIndex != null && (!SurveyStates.isPending(getCurrentSurveyInstance())) && (surveyInstanceCurrentIndex < childSurveyInstanceIDs.size()-1))
		{
			// Stops at the last section, so the index never runs past the list.
			surveyInstanceCurrentIndex++;
		}
		
		// If no pending survey instance found, force index control  
		if(!SurveyStates.isPending(getCurrentSurveyInstance()))
		{
			// On a plain survey the index is already null, so this has no effect there.
			surveyInstanceCurrentIndex = null;
		}
	
		return getCurrentSurveyInstance();
	}
	
	/**
	 * From the index page it goes to the first section. Going back never moves before section 0.
	 */
	public SurveyInstance previousSurveyInstance() {
		if(isCompositeSurvey && surveyInstanceCurrentIndex == null)
			surveyInstanceCurrentIndex = 0;
		else if (isCompositeSurvey && surveyInstanceCurrentIndex > 0) {
			surveyInstanceCurrentIndex--;
		}
		return getCurrentSurveyInstance();
	}
	
	/**
	 * Reloads the main instance and, for composite surveys, the child lists. The composite and
	 * group-as-one flags are not reloaded, and the page flag is only checked again while it is
	 * still false.
	 */
	private void refreshInstances() throws DataSetException
	{
		IComQuestService comQuestDB = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		
		this.surveyInstance = comQuestDB.getSurveyInstanceDataSet().query()
			.equals("id", surveyInstanceID.toString())
			.addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL)
			.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL)
			.addJoin(SurveyInstance.FK().survey().form(), JoinType.NORMAL)
			.singleValue();
		survey = this.surveyInstance.getSurvey();
		if(isCompositeSurvey) {
			childSurveys = comQuestDB.getSurveyDataSet().query()
				.equals(Survey.FK().survey().ID(), survey.getId().toString())
				.addJoin(Survey.FK().form(), JoinType.NORMAL)
				.sortBy("position", SortMode.ASCENDING)
				.sortBy("id", SortMode.ASCENDING)
				.asList();

			//Pages are enabled if any child survey's form has pages
			for (Iterator<Survey> surveyIter = childSurveys.iterator(); !hasPagesEnabled && surveyIter.hasNext();) {
				hasPagesEnabled = checkFormForPagesEnabled(surveyIter.next().getForm());
			}			
			
			childSurveyInstanceIDs = new ArrayList<>();				
			childSurveyInstances = new HashMap<>();			
			for(Survey childSurvey: childSurveys) {  
				List<SurveyInstance> instances = comQuestDB.getSurveyInstanceDataSet().query()
								.equals(SurveyInstance.FK().survey().ID(), childSurvey.getId().toString())
								.equals(SurveyInstance.FK().profileInstance().ID(), surveyInstance.getProfileInstance().getId().toString())
								.addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL)
								.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL)
								.sortBy("title")
								.sortBy("id")
								.asList();
				// Lets the code below tell whether this child survey added any instance.
				int instancesBefore = childSurveyInstanceIDs.size();
				SurveyInstance lastFilledInstance = null;
				for(SurveyInstance instance: instances){
					// Unlike the constructor, a group-as-one child here keeps its first pending
					// instance rather than its first instance.
					if((new Character('Y')).equals(childSurvey.getGroupAsOne())) {

						boolean isPendingInstance = SurveyStates.isPending(instance);

						if(isPendingInstance){
							childSurveyInstanceIDs.add(instance.getId());
							childSurveyInstances.put(instance.getId(), instance);
							break; // Stop only when Pending survey is detected.
						}
						else
						{
							lastFilledInstance = instance;
						}
					} else
					{
						childSurveyInstanceIDs.add(instance.getId());
						childSurveyInstances.put(instance.getId(), instance);	
					}
				 
				}
				
				// If no instance was pending, the last submitted one stands in. For A and C both
				// submitted, C is kept.
				if(childSurveyInstanceIDs.size() == instancesBefore && lastFilledInstance!= null && (new Character('Y')).equals(childSurvey.getGroupAsOne())){
					childSurveyInstanceIDs.add(lastFilledInstance.getId());
					childSurveyInstances.put(lastFilledInstance.getId(), lastFilledInstance);
				}
			}
			
		}
	}

	/**
	 * Matches by ID and replaces either the main instance or a known child. Other IDs are ignored.
	 */
	public void updateSurveyInstance(SurveyInstance surveyInstance){
		if(surveyInstance.getId().equals(this.surveyInstance.getId()))
			this.surveyInstance = surveyInstance;
		else if (childSurveyInstanceIDs.contains(surveyInstance.getId())){
			childSurveyInstances.put(surveyInstance.getId(), surveyInstance);
		}
	}
}
