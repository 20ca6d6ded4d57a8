/*
 * Renders, for a grid row holding a Target, an HTML description of that target's configured
 * filters and generators, each under its profile class description in bold. The filters and
 * generators of the whole account are loaded once, on first use, into two maps keyed by target ID,
 * and every later row reads from them. getValue first resolves the account's profile, then lists
 * filters and then generators, both through the lookup methods. Any exception is logged and
 * whatever HTML was built so far is returned.
 */
package pt.bratevex.comquest.entities.calcfields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class TargetConfigurationCalcField extends AbstractCalcField {
	
	/**
	 * Account whose filters and generators fill the caches; its toString() is the query value, so
	 * it must not be null.
	 */
	private final Long		accountID;
	private final String  language;
	/**
	 * When null, generators of all surveys are listed; otherwise only those whose survey has this
	 * ID.
	 */
	private final Long    surveyID;

	/**
	 * Lazily built map from target ID to its filters, covering every target of the account. It
	 * lives as long as this instance.
	 */
	Map<Long, List<TargetFilter>>	 targetFiltersCache	  = null;

	Map<Long, List<TargetGenerator>> targetGeneratorsCache = null;

	
	public TargetConfigurationCalcField(Long accountID, String language) {
		this(accountID, null, language);
	}
	
	public TargetConfigurationCalcField(Long accountID, Long surveyID, String language) {
		this.accountID = accountID;
		this.surveyID  = surveyID;
		this.language = language;
	}
	
	@Override
	public String getOrderByField() {
		return null;
	}
	
	/**
	 * Returns the cached filter list of one target, loading the whole account on the first call. A
	 * target with no filters gets an empty list, which is stored so that later calls return the
	 * same list.
	 */
	public List<TargetFilter> getTargetFiltersFor(Long targetID) throws DataSetException {	
			
		if(targetFiltersCache==null) {
			targetFiltersCache = new HashMap<>();
			List<TargetFilter> currentTargetFilterList = null;
			Long lastTarget=null;
			IComQuestService dataService = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
			// Sorting by target ID keeps each target's rows next to each other, which the grouping
			// below relies on.
			for(TargetFilter targetFilter : dataService.getTargetFilterDataSet().query().equals(TargetFilter.FK().target().accountProfile().account().ID(), accountID.toString()).sortBy(TargetFilter.FK().target().ID()).asList()) {
				// A new target ID closes the previous group. Rows for targets 5, 5, 7 give {5:
				// [f1, f2], 7: [f3]}.
				if(lastTarget == null || !lastTarget.equals(targetFilter.getTarget().getId())) {
					if(lastTarget!=null) {
						targetFiltersCache.put(lastTarget, currentTargetFilterList);
					}
					lastTarget = targetFilter.getTarget().getId();
					currentTargetFilterList = new ArrayList<>();
				}
				if(currentTargetFilterList!=null)
					currentTargetFilterList.add(targetFilter);
			}
			// The last group is never closed inside the loop, so it is stored here.
			if(lastTarget != null) {
				targetFiltersCache.put(lastTarget, currentTargetFilterList);
			}
		}
		if(targetFiltersCache.get(targetID)==null) 
			targetFiltersCache.put(targetID, new ArrayList<TargetFilter>());
		
	   return targetFiltersCache.get(targetID);
	}
	
	/**
	 * Same grouping as getTargetFiltersFor, applied to generators. The surveyID parameter shadows
	 * the field and only filters the result, never the cache.
	 */
	public List<TargetGenerator> getTargetGeneratorsFor(Long targetID, Long surveyID) throws DataSetException {
		if(targetGeneratorsCache == null) {
			targetGeneratorsCache = new HashMap<>();
			List<TargetGenerator> currentTargetGeneratorList = null;
			Long lastTarget = null;
			IComQuestService dataService = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

			for(TargetGenerator targetGenerator : dataService.getTargetGeneratorDataSet().query().equals(TargetGenerator.FK().target().accountProfile().account().ID(), accountID.toString()).sortBy(TargetGenerator.FK().target().ID()).asList()) {
				if(lastTarget == null || !lastTarget.equals(targetGenerator.getTarget().getId())) {
					if(lastTarget != null) {
						targetGeneratorsCache.put(lastTarget, currentTargetGeneratorList );
					}
					lastTarget = targetGenerator.getTarget().getId();
					currentTargetGeneratorList = new ArrayList<TargetGenerator>();
				}
				if(currentTargetGeneratorList!=null)
					currentTargetGeneratorList.add(targetGenerator);
			}
			if(lastTarget != null){
				targetGeneratorsCache.put(lastTarget, currentTargetGeneratorList);
			}
		}
		if(targetGeneratorsCache.get(targetID) == null) 
			targetGeneratorsCache.put(targetID, new ArrayList<TargetGenerator>());
		
		// With no survey the cached list itself is returned, so a caller's changes persist in the
		// cache.
		if(surveyID == null)
		  return targetGeneratorsCache.get(targetID);
		else
		{
			List<TargetGenerator> list = new ArrayList<>();
			for(TargetGenerator targetGenerator: targetGeneratorsCache.get(targetID)){
				// Generators with no survey are left out whenever a survey ID is given.
				if(targetGenerator.getSurvey() != null && targetGenerator.getSurvey().getId().equals(surveyID))
					list.add(targetGenerator);
			}
			return list;
		}
	}

	/**
	 * The record is cast to Target, so the grid must hold Target rows.
	 */
	@Override
	public String getValue(Object record, String calcFieldID) {
		StringBuffer buffer = new StringBuffer();
		Target target = (Target) record;
		try {
			IProfileAccount<? extends IBeanAttributes> profile = ComQuestAPI.getProfile(target.getAccountProfile().getProfileClassId()).getAccountInstance(target.getAccountProfile().getAccount().getId());
			boolean first = true;
			//Filters first
			for(TargetFilter targetFilterRecord : getTargetFiltersFor(target.getId())) {
				// Every entry after the first starts on a new line.
				if(!first) {
					buffer.append("<br/>");
				}
				IProfileFilter<? extends IBeanAttributes, ?,? extends  IBeanAttributes> filterClass = profile.getFilters().get(targetFilterRecord.getFilterClassId());
				if(filterClass!=null) {
					buffer.append("<b>" + filterClass.getDescription() + "</b>");
					if(StringUtils.isNotBlank(targetFilterRecord.getParameterList())) {
						// Prefixes each description line with "- ": "a<br/>b" becomes "<br/>-
						// a<br/>- b". Lines opening a div stay unprefixed, and the text after a
						// closing div gets a dash.
						buffer.append("<br/>- " + FilterConfigurationCalcField.getFilterConfigurationDescription(targetFilterRecord, language)
								.replace("<br/>", "<br/>- ")
								.replace("<br/>- <div", "<br/><div")
								.replace("</div>", "</div>- "));
					}
				}
				first = false;
			}
			// After at least one filter this break, plus the one the first generator adds, leaves
			// a blank line between the two blocks.
			if(!first) {
				buffer.append("<br/>");
			}
			
			for(TargetGenerator targetGeneratorRecord : getTargetGeneratorsFor(target.getId(), surveyID)) {
				if(!first) {
					buffer.append("<br/>");
				}
				IProfileGenerator<? extends IBeanAttributes, ?,? extends  IBeanAttributes> generatorClass = profile.getGenerators().get(targetGeneratorRecord.getGeneratorClassId());
				if(generatorClass != null) {
					buffer.append("<b>" + generatorClass.getDescription() + "</b>");
					if(StringUtils.isNotBlank(targetGeneratorRecord.getParameterList())) {
						buffer.append("<br/>- " + GeneratorConfigurationCalcField.getGeneratorConfigurationDescription(targetGeneratorRecord, language)
								.replace("<br/>", "<br/>- ")
								.replace("<br/>- <div", "<br/><div")
								.replace("</div>", "</div>- "));
					}
				}
				first = false;
			}
		}
		catch(Exception e) {
			// The error is logged rather than thrown, so the cell shows the partial description
			// instead of failing the grid.
			new BusinessException("Error building the target configurations description",e).addToExceptionContext("Target", record).log(LogLevel.ERROR);
		}
		
		return buffer.toString();
	}
	
}
