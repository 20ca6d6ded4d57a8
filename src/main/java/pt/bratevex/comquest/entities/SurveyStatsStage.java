/*
 * Builds and shows statistics for survey responses. On first use, execute registers a shared
 * dashboard, cached under a fixed manager ID, with two SQL indicators: responses per state and
 * responses per fill date. Each later request only fills that dashboard's filter parameters and
 * passes them to the view. When a real survey ID is given, execute also merges in
 * getSurveyDetails. The view can call getSurveyDetails again over AJAX to get the survey's header
 * data, instance counts and day counts for its date window.
 */
package pt.bratevex.comquest.entities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.exceptions.InvalidUserException;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dataminer.definition.Area;
import pt.bratevex.dif.dataminer.definition.ChartType;
import pt.bratevex.dif.dataminer.definition.DashboardManager;
import pt.bratevex.dif.dataminer.definition.Filter;
import pt.bratevex.dif.dataminer.definition.FilterType;
import pt.bratevex.dif.dem.CallbackType;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.FilterExtendedSQL;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.stats.IndicatorSQL;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Survey Stats", service = "ComQuestDataService")
@View(target = "comquest/SurveyStatsStage.jsp")
@Callback(CallbackType.SAVE_PARAMETERS)
public class SurveyStatsStage extends AbstractComQuestStage {
	
	/**
	 * IDs of the two dashboard indicators, used through name() as the indicator keys.
	 */
	public static enum ChartIDs { BY_STATE, BY_DATE };
	
	public static final String	SURVEY_STATS_PAGE_AREA_ID 	 = "SurveyStatsPageAreaID";
	public static final String	SURVEY_STATS_PAGE_MANAGER_ID = "SurveyStatsPageManagerID";
	
	@Parameter		protected String businessKeyUC;
	@Parameter		protected Long codeDiscip;
	@Parameter		protected String codeLetivo;
	@Parameter		protected String codePeriodo;
	@Context		protected IDIFContext context;
	
	@Parameter(defaultValue="false")
	protected Boolean renderWithNoSurvey;
	
	@InjectMessages protected Map<String, String> stageMessages;
	@Parameter		protected Long surveyID;

	@Execute
	public void execute() throws BusinessException, DataSetException,
			RuleGroupException, ConfigurationException,
			InternalFrameworkException, MissingContextException,
			DefinitionClassNotAnnotated, IdentityManagerException,
			InvalidUserException {
		
		// With no survey and no permission to render without one, the ID becomes -1. The surveyID
		// filter then gets a concrete value instead of null, and the details lookup further down
		// is skipped.
		if (this.surveyID == null && !this.renderWithNoSurvey) this.surveyID = -1L;
		
		// The dashboard is built only once per manager ID and is then reused by every later
		// request. Anything read while building it, such as the context language, stays as it was
		// on the first call.
		if (!DashboardManager.exists(SURVEY_STATS_PAGE_MANAGER_ID)) {
			
			try {
				DashboardManager dashBoard = DashboardManager.getInstance(SURVEY_STATS_PAGE_MANAGER_ID);
				Area area = new Area(SURVEY_STATS_PAGE_AREA_ID, "Main");
				area.setDatabaseConfiguration(ComQuestFactory.getConfiguration());
				dashBoard.addArea(area);
				
				// ':value' is replaced by the filter's value. The indicator SQL holds matching
				// ':surveyID' and ':businessKeyUC' slots, named after the filter IDs that execute
				// later puts in params.
				Filter surveyIDFilter = new Filter("surveyID", FilterType.TEXT, "Survey", 
						"Questionário", "survey_id = ':value'", null);
				
				// Matches the UC key (lectivo + duracao + discip) taken from either the instance or the answer business key
				StringBuilder b = new StringBuilder();
				// Oracle substr is 1-based. 'cd_lectivo:' is 11 characters, so start 12 drops the
				// whole prefix. 'cd_duracao:' and 'cd_discip:' are cut at 11 and 10, which keeps
				// their colons. For example, 'cd_lectivo:7', 'cd_duracao:S1' and 'cd_discip:42'
				// give '7:S1:42', the same layout built for businessKeyUC in params.
				b.append("(substr(regexp_substr(si.business_key, 'cd_lectivo:[0-9]+'),11+1)||\n");
				b.append("substr(regexp_substr(si.business_key, 'cd_duracao:[0-9A-Z]+'),11)||\n");
				b.append("substr(regexp_substr(si.business_key, 'cd_discip:[0-9]+'),10) = ':value'\n");
				b.append("or \n");
				b.append("substr(regexp_substr(a.business_key, 'cd_lectivo:[0-9]+'),11+1)||\n");
				b.append("substr(regexp_substr(a.business_key, 'cd_duracao:[0-9A-Z]+'),11)||\n");
				b.append("substr(regexp_substr(a.business_key, 'cd_discip:[0-9]+'),10) = ':value')\n");
				
				Filter businessKeyUCFilter = new Filter("businessKeyUC", FilterType.TEXT, "UC businessKey", 
						"Unidade curricular BusinessKey", b.toString(), null);
				
				Map<String, String> stateTranslations = null;
				
				// Labels for the state decode are taken in the language of the request that first
				// builds the dashboard.
				stateTranslations = SurveyStates.getStateTranslations(this.context.getLanguage());
				
				StringBuilder stateDecodeString = new StringBuilder();
				
				// Each entry adds ",id,'label'" to the decode list. For example, an entry 1 ->
				// Pending adds ",1,'Pending'", so decode(si.state_id,1,'Pending',...) maps the ID
				// to its label.
				for (Map.Entry<String, String> stateTranslation : stateTranslations.entrySet())
					stateDecodeString.append(","+stateTranslation.getKey()+",'"+stateTranslation.getValue()+"'");
					
				// Pending states are keyed by state ID alone. Any other state is keyed as ID plus
				// validity, such as '3-Y' or '3-N', so valid and invalid responses in the same
				// state become separate pie slices.
				String keyExpression = "case when state_id in (" + SurveyStates.PENDING_STATES + ") then to_char(state_id) else state_id||'-'||is_valid_response end";
				String descExpression = "decode(si.state_id" + stateDecodeString + ")" +
						" || case when state_id in (" + SurveyStates.PENDING_STATES + ") then '' else decode(is_valid_response,'Y',' ("+this.stageMessages.get("valid")+")','N',' ("+this.stageMessages.get("invalid")+")') end";
				
				StringBuffer buffer = new StringBuffer();
				// The outer select repeats "key" as id and sorts the slices by count, largest
				// first.
				buffer.append("select \"key\" id, \"key\", \"desc\", \"value\" from (\n");
				buffer.append("select " + keyExpression + " \"key\",\n");
				buffer.append("       " + descExpression + " \"desc\", count(distinct si.id) \"value\"\n");
				// The inner join to answer leaves out instances with no answers. count(distinct
				// si.id) makes sure an instance with several answers counts only once.
				buffer.append("  from comquest.survey_instance si, comquest.survey_state s, comquest.answer a\n");
				buffer.append(" where s.id = si.state_id\n");
				buffer.append("   and a.survey_instance_id = si.id\n");
				buffer.append(" :surveyID :businessKeyUC\n");
				buffer.append(" group by state_id, s.keyword, is_valid_response)\n");
				buffer.append("order by \"value\" desc\n");
				
				IndicatorSQL indicator = new IndicatorSQL(ChartIDs.BY_STATE.name(), "Respostas por estado", "comquest", buffer.toString());
				indicator.setDescription("Respostas a questionários por estado");
				indicator.addSeries(ChartType.PIE, "Respostas por estado", "Total de respostas", "value");
				indicator.setLegend(true);
				indicator.setyAxisTitle("Respostas");
				indicator.setDescriptionTitle("Estados");
				indicator.addFilter(surveyIDFilter);
				indicator.addFilter(businessKeyUCFilter);
				area.addIndicator(indicator);
				
				buffer = new StringBuffer();
				buffer.append("select \"id\", \"key\", count(*) \"value\" from (\n");
				// The distinct keeps one row per instance and fill date despite the answer join.
				// The outer query then counts instances per "id" (the fill date) and orders by it,
				// so the area chart runs in date order.
				buffer.append("select distinct si.id, fill_date \"id\", fill_date,\n");
				buffer.append("       to_char(fill_date,'DD/MM/YYYY') \"key\",\n");
				buffer.append("       to_char(fill_date,'DD Month YYYY') \"desc\"\n");
				buffer.append("  from comquest.survey_instance si, comquest.answer a\n");
				buffer.append(" where a.survey_instance_id = si.id\n");
				// Only instances in the FILLED or CLOSED state are counted by date.
				buffer.append("   and si.state_id in ("+SurveyStates.FILLED.getId()+","+SurveyStates.CLOSED.getId()+")\n");
				buffer.append(" :surveyID :businessKeyUC\n");
				buffer.append(" ) group by \"id\", \"key\"\n");
				buffer.append(" order by \"id\"\n");
				
				indicator = new IndicatorSQL(ChartIDs.BY_DATE.name(), "Respostas por data", "comquest", buffer.toString());
				indicator.setDescription("Respostas a questionários por data");
				indicator.addSeries(ChartType.AREA, "Respostas por dia", "Total de respostas", "value");
				indicator.setLegend(false);
				indicator.setyAxisTitle("Respostas");
				indicator.setDescriptionTitle("Data");
				indicator.addFilter(surveyIDFilter);
				indicator.addFilter(businessKeyUCFilter);
				area.addIndicator(indicator);

			}
			catch (Exception e) {
				// A dashboard that failed halfway is removed. Without this, exists() would report
				// it on the next call and the incomplete dashboard would never be rebuilt.
				DashboardManager.deleteDashboard(SURVEY_STATS_PAGE_MANAGER_ID);
				throw new BusinessException("Ocorreu um erro a inicializar o DashBoard do questionário!", e);
			}
		}
		
		Map<String, String> params = new HashMap<String, String>();
		// A null surveyID becomes a null entry here. That happens only when renderWithNoSurvey let
		// it stay null.
		params.put("surveyID", StringUtils.toStringOrNull(this.surveyID));
		
		// The UC key is passed only when year, period and discipline are all present. It is built
		// as letivo:periodo:discip to match the concatenated SQL expression.
		if (StringUtils.isNotBlank(this.codeLetivo) && StringUtils.isNotBlank(this.codePeriodo) && this.codeDiscip != null)
			params.put("businessKeyUC", this.codeLetivo+":"+this.codePeriodo+":"+this.codeDiscip.toString());
		
		// The filter values reach the view as a single string under "indicatorParams".
		this.context.addStageResult("indicatorParams", CollectionUtils.keyValueMapToString(params));
		
		// The -1 placeholder from the start of execute is excluded, so details are loaded only for
		// a survey the caller actually named.
		if (this.surveyID != null && !this.surveyID.equals(-1L))
			this.context.getStageResults().putAll(this.getSurveyDetails());
	}
	
	/**
	 * Also served as the "surveyDetails" AJAX call. It returns a flat map of display strings, or
	 * null when no surveyID is set.
	 */
	@OnAJAX("surveyDetails")
	public Map<String, String> getSurveyDetails() throws DataSetException,
			DefinitionClassNotAnnotated, MissingContextException,
			RuleGroupException, InternalFrameworkException,
			IdentityManagerException, InvalidUserException,
			ConfigurationException {
		
		if (this.surveyID != null) {
		
			((IStageInstance) this).getParameterErrors().discardAllErrors();
			Map<String, String> result = new HashMap<String, String>();
			
			Survey survey = (Survey) Survey.getDataSetInstance().query()
				.addJoin(Survey.FK().account(), JoinType.NORMAL)
				.addJoin(Survey.FK().surveyGroup(), JoinType.NORMAL)
				.equals("id", this.surveyID.toString())
				.singleValue();
			
			// A window counts as time-restricted when either date is set. Day counts below need
			// both dates.
			Boolean timeRestrict = (survey.getStartDate() != null || survey.getEndDate() != null);
			
			Query<SurveyInstance> totalQuery = SurveyInstance.getDataSetInstance().query()
				.equals(SurveyInstance.FK().survey().ID(), survey.getId().toString());
			
			// "completed" counts instances that are CANCELED, FILLED or CLOSED. "total" counts
			// every instance of the survey.
			Query<SurveyInstance> completedQuery = SurveyInstance.getDataSetInstance().query()
				.equals(SurveyInstance.FK().survey().ID(), survey.getId().toString())
				.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.CANCELED.getId()+","+SurveyStates.FILLED.getId()+","+SurveyStates.CLOSED.getId());
			
			// This path uses the businessKeyUC parameter directly, not the three code fields that
			// execute uses, but applies the same key-matching expression.
			if (StringUtils.isNotBlank(this.businessKeyUC)) {
				
				// Quotes are doubled so the value stays inside the SQL string literal
				String escapedBusinessKeyUC = this.businessKeyUC.replace("'", "''");
				
				// The {si_business_key} and {a_business_key} placeholders are resolved by the
				// FilterExtendedSQL array. In that array, each placeholder name is followed by the
				// attribute it stands for.
				StringBuilder b = new StringBuilder();
				b.append("(substr(regexp_substr({si_business_key}, 'cd_lectivo:[0-9]+'),11+1)||\n");
				b.append("substr(regexp_substr({si_business_key}, 'cd_duracao:[0-9A-Z]+'),11)||\n");
				b.append("substr(regexp_substr({si_business_key}, 'cd_discip:[0-9]+'),10) = '"+escapedBusinessKeyUC+"'\n");
				b.append("or \n");
				b.append("substr(regexp_substr({a_business_key}, 'cd_lectivo:[0-9]+'),11+1)||\n");
				b.append("substr(regexp_substr({a_business_key}, 'cd_duracao:[0-9A-Z]+'),11)||\n");
				b.append("substr(regexp_substr({a_business_key}, 'cd_discip:[0-9]+'),10) = '"+escapedBusinessKeyUC+"')\n");
				
				// The left outer join keeps instances that have no answers, so their own business
				// key can still match. Distinct entities stop one instance from being counted once
				// per matching answer.
				totalQuery.addJoin(SurveyInstance.FK().answers(), JoinType.LEFT_OUTER_JOIN);
				totalQuery.setDistinctEntities(true);
				
				totalQuery.addFilter(new FilterExtendedSQL(b.toString(), new String[] {
					"si_business_key",
					"businessKey",
					"a_business_key",
					SurveyInstance.FK().answers().BUSINESSKEY()
				}));
				
				completedQuery.addJoin(SurveyInstance.FK().answers(), JoinType.LEFT_OUTER_JOIN);
				completedQuery.setDistinctEntities(true);
				
				completedQuery.addFilter(new FilterExtendedSQL(b.toString(), new String[] {
					"si_business_key",
					"businessKey",
					"a_business_key",
					SurveyInstance.FK().answers().BUSINESSKEY()
				}));
			}
			
			result.put("total", Long.toString(totalQuery.count()));
			result.put("completed", Long.toString(completedQuery.count()));
			result.put("id", survey.getId().toString());
			result.put("title", survey.getTitle());
			result.put("description", StringUtils.nvl(survey.getDescription(), "<n/a>"));
			// Only the character 'Y' gives "true". Any other flag value reads as "false".
			result.put("active", survey.getIsActive().equals('Y') ? "true" : "false");
			result.put("activeDesc", this.stageMessages.get(survey.getIsActive().equals('Y') ? "active" : "inactive"));
			result.put("timeRestrict", timeRestrict.toString());
			result.put("startDate", DateUtils.simpleDateToString(survey.getStartDate()));
			result.put("endDate", DateUtils.simpleDateToString(survey.getEndDate()));
			result.put("mandatory", survey.getIsMandatory().equals('Y') ? "true" : "false");
			result.put("mandatoryDesc", this.stageMessages.get(survey.getIsMandatory().equals('Y') ? "yes" : "no"));
			
			if (timeRestrict) {
				// Time-restricted surveys have their status text replaced by the same label
				// followed by the start-end range.
				result.put("activeDesc", this.stageMessages.get(survey.getIsActive().equals('Y') ? "active" : "inactive") + 
						" ("+DateUtils.simpleDateToString(survey.getStartDate())+" - "+DateUtils.simpleDateToString(survey.getEndDate())+")");
				
				if (survey.getStartDate() != null && survey.getEndDate() != null) {
					Date today = new Date();
					
					// One is added so both end days count. For example, a difference of 9 days
					// gives a window of 10 days.
					long totalDays = DateUtils.getDateDiffInDays(survey.getStartDate(), survey.getEndDate()) + 1;
					long daysLeft = 0;
					
					// Inside the window daysLeft counts to the end date. Before the window the whole
					// window is left; after it daysLeft stays 0, so daysPassed equals totalDays.
					if (today.after(survey.getStartDate()) && today.before(survey.getEndDate())) daysLeft = DateUtils.getDateDiffInDays(today,survey.getEndDate());
					else if (today.before(survey.getStartDate())) daysLeft = totalDays;
					
					result.put("totalDays", Long.toString(totalDays));
					result.put("daysLeft", Long.toString(daysLeft));
					// daysPassed is whatever part of the window is not left. Before the start it
					// is 0, and once the end date is reached it equals totalDays.
					result.put("daysPassed", Long.toString(totalDays-daysLeft));
				}
			}
			
			return result;
		}
		
		// With no surveyID, null is returned instead of an empty map.
		return null;
	}
}
