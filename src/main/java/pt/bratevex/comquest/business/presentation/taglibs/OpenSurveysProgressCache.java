/*
 * Holds a process-wide snapshot of the open surveys shown on the survey progress monitor, along
 * with the grid responses built from them, so page requests within a minute reuse one result.
 * getInstance rebuilds the snapshot when there is none, when it is older than the expiry, or on
 * every call in developer mode; the constructor loads the open surveys and their numeric IDs. The
 * PEA and PED ID strings are computed lazily by matching survey titles, and they feed the
 * survey_id filters of the UALG totals queries. The by-date and institution totals responses are
 * built on first call and kept on the instance, while the per-course totals are rebuilt on each
 * call.
 */
package pt.bratevex.comquest.business.presentation.taglibs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.config.ComQuestConfiguration;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/*
 * Keeps a cache of objects to be re-used in order to improve 
 * performance in the Survey Monitor management page
 */
public class OpenSurveysProgressCache {
	
	/**
	 * Snapshot lifetime in whole seconds, compared in getInstance against the age of
	 * generatedTime.
	 */
	private static Long EXPIRATION_TIME_SECONDS = 60l; 
	
	//Singleton instance
	private static OpenSurveysProgressCache instance;
	
	//JSON response for SurveyMonitorManagement JSTP
	JSONResponseDataSetGrid<GenericBeanAttributes> responseSurveysByDateData = null;
	/**
	 * Both responses are filled on the first call of their getters and kept until getInstance
	 * replaces this instance, so their data is at most as fresh as the snapshot.
	 */
	JSONResponseDataSetGrid<GenericBeanAttributes> responseUALGSurveyTotalsData = null;
	
	//generated time
	private Date generatedTime = new Date();
	
	//list of open survey IDs
	private List<Long> openSurveyIDs = null;
	
	//list of open surveys (DataSets)
	private List<GenericBeanAttributes> openSurveys = null;
	
	//PEA survey IDs
	private String peaIDs;

	//PED survey IDs
	private String pedIDs;
	
	/**
	 * Private constructor (singleton pattern)
	 * @throws MissingContextException 
	 * @throws ConfigurationException 
	 * @throws RuleGroupException 
	 * @throws DataSetException 
	 */
	private OpenSurveysProgressCache() throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException{
		
		ComQuestConfiguration config = ComQuestConfiguration.getInstance();

		// Uses the same arguments as the other getOpenSurveys calls in this class, so the ID list,
		// the date chart and the UALG lists start from the same selection settings.
		openSurveys = (List<GenericBeanAttributes>) ComQuestRules.getInstance().
				getOpenSurveys(true, config.getShowPublicOpenSurveyProgressMonitorAccountList(), config.getShowPublicOpenSurveyProgressMonitorSurveyList()).
				getResult();
		
		openSurveyIDs = new ArrayList<Long>();		
		// Each survey's "id" attribute is parsed as a Long; a non-numeric value makes the
		// constructor throw NumberFormatException, and getInstance throws it too.
		for(GenericBeanAttributes surveyData : openSurveys){
			openSurveyIDs.add(new Long(surveyData.getAttributeAsString("id")));
		}
	}
	

	/**
	 * PT: Acede à instância singleton, assegurando a existência e validade da mesma
	 * EN: Accesses the singleton instance, ensuring the existence and validity thereof
	 * @throws MissingContextException 
	 * @throws ConfigurationException 
	 * @throws RuleGroupException 
	 * @throws DataSetException 
	 */
	public synchronized static OpenSurveysProgressCache getInstance() throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException{
		// Stays 0 when there is no instance yet; the null test below catches that case.
		Long timeElapsed=0l;
		if(instance!=null){
			// Integer division truncates to whole seconds: an age of 60999 ms gives 60, which does
			// not exceed 60, while 61000 ms gives 61 and triggers a rebuild.
			timeElapsed = (new Date().getTime() -  instance.generatedTime.getTime())/1000;
		} 
		
		// The method is synchronized on the class, so concurrent callers cannot build two
		// snapshots at once. A rebuild discards the cached grid responses and the UALG IDs along
		// with the old instance.
		if(DIFStartupConfiguration.getDeveloperMode() || instance == null || timeElapsed > EXPIRATION_TIME_SECONDS){
			instance=new OpenSurveysProgressCache();
		}
		return instance;
	}
	
	/**
	 * Initiates and populates the survey id's lists for the UALG
	 * @throws ConfigurationException 
	 * @throws RuleGroupException 
	 * @throws DataSetException 
	 * @throws MissingContextException 
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void determineUALGSurveyIDs() throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		
		ComQuestConfiguration config = ComQuestConfiguration.getInstance();
		
		// Runs only while both ID strings are still null and the UALG module is active. When no
		// title matches, both strings stay null, so the query is repeated on each later call.
		if(peaIDs == null && pedIDs == null && config.getActivateModuleUALG()){
			
			List<GenericBeanAttributes> openSurveys = (List<GenericBeanAttributes>) ComQuestRules.getInstance().
				getOpenSurveys(true, config.getShowPublicOpenSurveyProgressMonitorAccountList(), config.getShowPublicOpenSurveyProgressMonitorSurveyList()).
				getResult();
			
			ArrayList<String> peaIDsList = new ArrayList<String>();
			ArrayList<String> pedIDsList = new ArrayList<String>();
			
			if(!openSurveys.isEmpty()){			
				// Word boundaries stop a match inside a longer token, so "xpea-ab" does not count.
				// Matching is case-insensitive, so "PEA-A" does count.
				Pattern patternPEAA = Pattern.compile("\\bpea-a\\b", Pattern.CASE_INSENSITIVE);	
				Pattern patternPEAE = Pattern.compile("\\bpea-e\\b", Pattern.CASE_INSENSITIVE);
				Pattern patternPED = Pattern.compile("\\bpea-d\\b", Pattern.CASE_INSENSITIVE);
		
				// A title matching pea-a or pea-e goes to the PEA list. The pea-d test runs only
				// when neither matches, so a title containing both ends up in PEA only.
				for(GenericBeanAttributes surveyData : openSurveys){
					
					//Defines the Survey Monitors PEA's survey ids List
					if(patternPEAA.matcher(surveyData.getAttributeAsString("title")).find() || patternPEAE.matcher(surveyData.getAttributeAsString("title")).find()){
						peaIDsList.add(surveyData.getAttributeAsString("id"));
					}
					//Defines the Survey Monitors PED's survey ids List
					else if(patternPED.matcher(surveyData.getAttributeAsString("title")).find()){
						 pedIDsList.add(surveyData.getAttributeAsString("id"));
					}
				}
			}
			
			//Puts the id in comma separated values string
			if(peaIDsList.isEmpty()){
				// Null rather than an empty string. The query builders turn null into a "survey_id
				// is null" filter.
				peaIDs = null;
			}else{
				// The joined string is spliced directly into the "survey_id in (...)" clauses of
				// the queries below.
				peaIDs = CollectionUtils.listToCommaSeparatedString(peaIDsList);
			}
			
			if(pedIDsList.isEmpty()){
				pedIDs = null;
			}else{
				pedIDs = CollectionUtils.listToCommaSeparatedString(pedIDsList);
			}
		}		
	}
	
	
	/**
	 * Get the list of open survey IDs
	 */
	public List<Long> getOpenSurveyIDs() {
		// Returns the list held by the snapshot itself, so any change a caller makes to it changes
		// the cache.
		return openSurveyIDs;
	}
	

	/**
	 * Get the list of open surveys
	 */
	public List<GenericBeanAttributes> getOpenSurveys() {
		return openSurveys;
	}
	
	/**
	 * Get the list of PEA open surveys' ids
	 * @throws MissingContextException 
	 * @throws ConfigurationException 
	 * @throws RuleGroupException 
	 * @throws DataSetException 
	 */
	public String getPeaIDs() throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		
		determineUALGSurveyIDs();
		
		// determineUALGSurveyIDs does nothing once either string is set, so repeated getter calls
		// then run no query.
		return peaIDs;
	}
	
	/**
	 * Get the list of PED open surveys' ids
	 * @throws MissingContextException 
	 * @throws ConfigurationException 
	 * @throws RuleGroupException 
	 * @throws DataSetException 
	 */
	public String getPedIDs() throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		
		determineUALGSurveyIDs();		
		
		return pedIDs;
	}
	
	/**
	 * On first call, builds a day-by-day grid of fill progress for up to eight open surveys. Each
	 * row is one day, from the earliest start or fill date to the latest end date capped at today.
	 * Column value<i> holds the percentage of survey i's instances filled by that day.
	 */
	public IJSONResponse getSurveyMonitorSurveysByDateData() throws DataSetException, MissingContextException, RuleGroupException, ConfigurationException {
		
		if(responseSurveysByDateData == null){
			
			ComQuestConfiguration config = ComQuestConfiguration.getInstance();
			
			List<Long> openedSurveyIDs = new ArrayList<Long>();
			
			// Queried again instead of reusing openSurveys, with the same arguments as the
			// constructor.
			List<GenericBeanAttributes> openedSurveys = (List<GenericBeanAttributes>) ComQuestRules.getInstance().
				getOpenSurveys(true, config.getShowPublicOpenSurveyProgressMonitorAccountList(), config.getShowPublicOpenSurveyProgressMonitorSurveyList()).
				getResult();
			
			// At most 8 surveys are charted
			openedSurveys = openedSurveys.subList(0, Math.min(8, openedSurveys.size()));
			
			StringBuffer sqlBuffer = new StringBuffer();
			
			sqlBuffer.append("select day_instance id, day_instance,\n");
			sqlBuffer.append("       day_instance \"key\", to_char(day_instance,'DD Month YYYY') \"desc\"");
			
			for (int i=0; i<openedSurveys.size(); i++){
				// IDs are collected in column order, so openedSurveyIDs.get(i) is the ID behind
				// column value<i>.
				openedSurveyIDs.add(Long.parseLong(openedSurveys.get(i).getAttributeAsString("id")));
				sqlBuffer.append(",\n       ");
				// start_date and end_date must be in yyyy-mm-dd form for to_date. Outside that
				// window the column is null, so each survey's line spans only its own dates.
				sqlBuffer.append("case when day_instance between to_date('" + openedSurveys.get(i).getAttributeAsString("start_date") + "','yyyy-mm-dd') and to_date('" + openedSurveys.get(i).getAttributeAsString("end_date") + "','yyyy-mm-dd') then ");
				// Divides the instances filled by the day by the total: with 40 instances and 10
				// filled on or before the day, 10/40*100 = 25. nullif turns a zero total into
				// null, giving a null cell instead of a division error.
				sqlBuffer.append("(select count(*) from comquest.survey_instance where survey_id in (" + openedSurveyIDs.get(i) + ") and fill_date is not null and trunc(fill_date) <= day_instance)/nullif((select count(*) from comquest.survey_instance where survey_id in (" + openedSurveyIDs.get(i) + ")),0)*100");
				sqlBuffer.append(" else null end ");
				// Columns are named by position, value0 up to value7.
				sqlBuffer.append("\"value" + i + "\"");
			}
			// CONNECT BY LEVEL generates one row per day: a span from day S to S+4 gives (end -
			// start) + 1 = 5 levels, producing days S through S+4.
			sqlBuffer.append("\n  from (SELECT start_date + LEVEL - 1 day_instance\n");
			sqlBuffer.append("          FROM dual,\n");
			sqlBuffer.append("               (select min(least(nvl(fill_date, start_date),\n");
			sqlBuffer.append("                                 nvl(start_date, fill_date))) start_date,\n");
			sqlBuffer.append("                       max(greatest(nvl(fill_date, start_date),\n");
			// The end of the span is capped at today by least(end_date, trunc(sysdate)).
			sqlBuffer.append("                                    nvl(least(s.end_date, trunc(sysdate)), fill_date))) end_date\n");
			sqlBuffer.append("                  from comquest.survey s, comquest.survey_instance si\n");
			sqlBuffer.append("                 where s.id = si.survey_id\n");
			// With no surveys, "is null" keeps the SQL valid. min and max then yield null dates,
			// every day_instance is null, and the where clause drops those rows, leaving an empty
			// grid.
			sqlBuffer.append("                   and s.id " + (openedSurveyIDs.isEmpty() ? "is null" : "in (" + CollectionUtils.listToCommaSeparatedString(openedSurveyIDs) + ")") + ")\n");
			sqlBuffer.append("        CONNECT BY LEVEL <= (end_date - start_date) + 1) date_span\n");
			sqlBuffer.append(" where day_instance is not null\n");
			sqlBuffer.append(" order by day_instance\n");
			
			SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), sqlBuffer.toString(), SQLDialect.ORACLE);
			
			responseSurveysByDateData = new JSONResponseDataSetGrid<GenericBeanAttributes>(ds);
			
			responseSurveysByDateData.addMandatorySort(new Sort(SortMode.ASCENDING, "day_instance"));	
		}
		
		return responseSurveysByDateData;
	}
	
	/**
	 * Returns per-course PEA and PED participation percentages for one institution. The result is
	 * built fresh on each call and is not cached. A blank code returns null without running a
	 * query.
	 */
	public IJSONResponse getSurveyMonitorUALGSurveyTotalsCourseData(String instituic) throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		
		if(StringUtils.isBlank(instituic)){
			return null;
		}
		
		determineUALGSurveyIDs();
		
		// With no IDs, the filter becomes "survey_id is null", so the SQL still parses.
		String peaFilter = (getPeaIDs() == null? " is null" : " in (" + getPeaIDs() + ")");
		String pedFilter = (getPedIDs() == null? " is null" : " in (" + getPedIDs() + ")");
		
		StringBuffer sqlBuffer = new StringBuffer();
		
		sqlBuffer.append("select c.cd_curso id, c.cd_curso, c.nm_curso \"desc\", c.cd_curso \"key\", \n");
		sqlBuffer.append("       sum(percent_pea) \"percent_pea\", sum(percent_ped) \"percent_ped\" \n");
		// Participation rate per course: 30 instances in state 4 or 5 out of 120 gives 30/120*100
		// = 25.
		sqlBuffer.append("  from (select cd_curso, sum(participou) / count(*) * 100 percent_pea, null percent_ped \n");
		sqlBuffer.append("        from (\n");
		// 'cd_cur_dis=' is 11 characters long, so substr from position 12 keeps only the code
		// after it.
		sqlBuffer.append("            select substr(REGEXP_substr(si.business_data,'cd_cur_dis=[0-9A-Z]+'),12) cd_curso, \n");
		sqlBuffer.append("                   case when si.state_id in (4, 5) then 1 else 0 end participou,\n");
		sqlBuffer.append("                   case when si.is_valid_response = 'Y' and si.state_id in (4, 5) then 1 else 0 end respondeu\n");
		sqlBuffer.append("              from comquest.survey_instance si, comquest.profile_instance pi \n");
		sqlBuffer.append("             where si.profile_instance_id = pi.id \n");
		sqlBuffer.append("               and survey_id " + peaFilter + "\n");
		sqlBuffer.append("        ) group by cd_curso\n");
		// The PEA branch leaves percent_ped null and the PED branch leaves percent_pea null. The
		// outer sum ignores nulls, so the two branches merge into one row per course.
		sqlBuffer.append("        union \n");
		sqlBuffer.append("select cd_curso, null percent_pea, sum(participou) / count(*) * 100 percent_ped\n");
		// distinct removes the duplicate rows produced by joining each instance to its many
		// answers.
		sqlBuffer.append("  from (select distinct si.id, fill_date,\n");
		// 'cd_instituic=' is 13 characters long, hence position 14.
		sqlBuffer.append("               substr(REGEXP_substr(pi.business_data,'cd_instituic=[0-9A-Z]+'),14) cd_instituic,\n");
		// 'cd_curso=' is 9 characters long, hence position 10. The answer's course code is used
		// ahead of the instance's when both exist.
		sqlBuffer.append("               nvl(substr(REGEXP_substr(a.business_data, 'cd_curso=[0-9A-Z]+'),10),substr(REGEXP_substr(si.business_data, 'cd_curso=[0-9A-Z]+'),10)) cd_curso,\n");
		sqlBuffer.append("               case when si.state_id in (4, 5) then 1 else 0 end participou,\n");
		sqlBuffer.append("               case when si.is_valid_response = 'Y' and si.state_id in (4, 5) then 1 else 0 end respondeu\n");
		sqlBuffer.append("          from comquest.survey_instance si, comquest.answer a, comquest.profile_instance pi\n");
		sqlBuffer.append("         where a.survey_instance_id = si.id\n");
		sqlBuffer.append("           and pi.id = si.profile_instance_id\n");
		sqlBuffer.append("           and (substr(REGEXP_substr(a.business_data, 'cd_curso=[0-9A-Z]+'),10) is not null\n");
		sqlBuffer.append("                or substr(REGEXP_substr(si.business_data, 'cd_curso=[0-9A-Z]+'),10) is not null)\n");
		sqlBuffer.append("           and survey_id " + pedFilter + ")\n");
		sqlBuffer.append(" where cd_curso is not null\n");
		sqlBuffer.append(" group by cd_curso) pct, cursos c\n");
		sqlBuffer.append(" where pct.cd_curso = c.cd_curso \n");
		// The institution code comes from the request, so it is quoted and escaped as a literal
		sqlBuffer.append("   and c.cd_instituic = '" + instituic.replace("'", "''") + "'\n");
		sqlBuffer.append(" group by c.cd_curso, c.nm_curso, c.nm_cur_abr, c.nm_curso\n");
		
		SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), sqlBuffer.toString(), SQLDialect.ORACLE);
		
		JSONResponseDataSetGrid<GenericBeanAttributes> responseUALGSurveyTotalsCourseData = new JSONResponseDataSetGrid<GenericBeanAttributes>(ds);
		
		responseUALGSurveyTotalsCourseData.addMandatorySort(new Sort(SortMode.ASCENDING, "\"key\""));
		
		return responseUALGSurveyTotalsCourseData;
	}
	
	/**
	 * Returns institution-level PEA and PED percentages over all courses, built once per snapshot.
	 * Filled and total counts are summed before dividing, which weights each course by its size:
	 * 10 of 20 and 30 of 80 give 40/100 = 40, not 43.75, the mean of 50 and 37.5.
	 */
	public IJSONResponse getSurveyMonitorUALGSurveyTotalsData() throws MissingContextException, DataSetException, RuleGroupException, ConfigurationException {
		
		if(responseUALGSurveyTotalsData == null){
			
			determineUALGSurveyIDs();
			
			String peaFilter = (getPeaIDs() == null? " is null" : " in (" + getPeaIDs() + ")");
			String pedFilter = (getPedIDs() == null? " is null" : " in (" + getPedIDs() + ")");
			
			StringBuffer sqlBuffer = new StringBuffer();
			
			sqlBuffer.append("select tbi.cd_instituic \"id\",\n");
			// Institution code 11 gets a fixed key and description in place of its table values.
			sqlBuffer.append("       decode(tbi.cd_instituic,11,'DCBM',tbi.ds_inst_abr) \"key\",\n");
			sqlBuffer.append("       decode(tbi.cd_instituic,11,'Departamento de Ciências Biomédicas e Medicina',");
			sqlBuffer.append("              tbi.ds_instituic) \"desc\",\n");
			sqlBuffer.append("       (sum(preenchidos_pea)/sum(total_pea)*100) \"percent_pea\",");
			sqlBuffer.append("              (sum(preenchidos_ped)/sum(total_ped)*100) \"percent_ped\"\n");
			sqlBuffer.append("  from (");
			// to_number(null) gives the empty columns a numeric type, so both branches of the
			// union line up.
			sqlBuffer.append("        select cd_curso, sum(participou) preenchidos_pea, count(*) total_pea, to_number(null) preenchidos_ped, to_number(null) total_ped\n");
			sqlBuffer.append("        from ( \n");
			sqlBuffer.append("            select substr(REGEXP_substr(si.business_data,'cd_cur_dis=[0-9A-Z]+'),12) cd_curso,\n");
			sqlBuffer.append("                   case when si.state_id in (4, 5) then 1 else 0 end participou,\n");
			sqlBuffer.append("                   case when si.is_valid_response = 'Y' and si.state_id in (4, 5) then 1 else 0 end respondeu\n");
			sqlBuffer.append("              from comquest.survey_instance si, comquest.profile_instance pi \n");
			sqlBuffer.append("             where si.profile_instance_id = pi.id \n");
			sqlBuffer.append("               and survey_id " + peaFilter + "\n");
			sqlBuffer.append("         ) group by cd_curso\n");
			sqlBuffer.append("        union \n");
			sqlBuffer.append("select cd_curso, to_number(null) preenchidos_pea, to_number(null) total_pea, ");
			sqlBuffer.append("              sum(participou) preenchidos_ped, count(*) total_ped\n");
			sqlBuffer.append("  from (select distinct si.id, fill_date,\n");
			sqlBuffer.append("               substr(REGEXP_substr(pi.business_data, ");
			sqlBuffer.append("                     'cd_instituic=[0-9A-Z]+'),14) cd_instituic,\n");
			sqlBuffer.append("               nvl(substr(REGEXP_substr(a.business_data, 'cd_curso=[0-9A-Z]+'),10),substr(REGEXP_substr(si.business_data, 'cd_curso=[0-9A-Z]+'),10)) cd_curso,\n");
			sqlBuffer.append("               case when si.state_id in (4, 5) then 1 else 0 end participou,\n");
			sqlBuffer.append("               case when si.is_valid_response = 'Y' and si.state_id in (4, 5) then 1 else 0 end respondeu\n");
			sqlBuffer.append("          from comquest.survey_instance si, comquest.answer a, comquest.profile_instance pi\n");
			sqlBuffer.append("         where a.survey_instance_id = si.id\n");
			sqlBuffer.append("           and pi.id = si.profile_instance_id\n");
			sqlBuffer.append("           and (substr(REGEXP_substr(a.business_data, 'cd_curso=[0-9A-Z]+'),10) is not null\n");
			sqlBuffer.append("                or substr(REGEXP_substr(si.business_data, 'cd_curso=[0-9A-Z]+'),10) is not null)\n");
			sqlBuffer.append("           and survey_id " + pedFilter + ")\n");
			sqlBuffer.append(" where cd_curso is not null\n");
			sqlBuffer.append(" group by cd_curso) pct, cursos c, tbinstituic tbi\n");
			sqlBuffer.append(" where pct.cd_curso = c.cd_curso \n");
			// These are inner joins, so a course code with no row in cursos, or whose institution
			// is missing from tbinstituic, drops out of the totals.
			sqlBuffer.append("   and c.cd_instituic = tbi.cd_instituic\n");
			sqlBuffer.append(" group by tbi.cd_instituic, tbi.ds_instituic, tbi.ds_inst_abr");
		
			SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), sqlBuffer.toString(), SQLDialect.ORACLE);
			
			responseUALGSurveyTotalsData = new JSONResponseDataSetGrid<GenericBeanAttributes>(ds);
			
			responseUALGSurveyTotalsData.addMandatorySort(new Sort(SortMode.ASCENDING, "\"key\""));
		}
		return responseUALGSurveyTotalsData;
	}
}
