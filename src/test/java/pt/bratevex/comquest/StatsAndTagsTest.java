package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.comquest.business.presentation.taglibs.OpenSurveysProgressCache;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.config.ComQuestConfiguration;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyGroup;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyState;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;

/** C9 survey statistics page, C10 editor tags and B6 open-surveys monitor (both on the example page). */
public class StatsAndTagsTest {

	static final String UC_A = "Gen-cd_lectivo:201920,cd_duracao:S1,cd_discip:1234", UC_B = "Gen-cd_lectivo:201920,cd_duracao:S2,cd_discip:99";
	static IComQuestService db;

	@BeforeClass
	public static void start() throws Exception {
		TestProgram.start();
		db = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	static final long NOW = System.currentTimeMillis();

	/** The same time of day, days ago (BY_DATE groups by the whole fill date). */
	static Date daysAgo(int days) {
		return new Date(NOW - days * 86400000L);
	}

	/** An active survey of account 1 (with form, group and target) running from 10 days ago to 10 days ahead. */
	static Survey survey(String title) throws Exception {
		Form form = new Form();
		form.setTitle(title + " form");
		form = db.getFormDataSet().insert(form);
		SurveyGroup group = new SurveyGroup();
		group.setAccount(db.getAccountDataSet().get("1"));
		group.setDescription(title);
		Target target = new Target();
		target.setAccountProfile(db.getAccountProfileDataSet().query().equals(AccountProfile.FK().account().ID(), "1")
				.equals("profileClassId", "user").singleValue());
		target.setDescription(title + " target");
		Survey s = new Survey();
		s.setTitle(title);
		s.setDescription("About " + title);
		s.setAccount(group.getAccount());
		s.setSurveyGroup(db.getSurveyGroupDataSet().insert(group));
		s.setTarget(db.getTargetDataSet().insert(target));
		s.setForm(form);
		s.setIsActive('Y');
		s.setIsMandatory('Y');
		s.setIsAnonymous('N');
		s.setIsArchived('N');
		s.setStartDate(daysAgo(10));
		s.setEndDate(daysAgo(-10));
		return db.getSurveyDataSet().insert(s);
	}

	/** An instance with one answer per answer key given (null: an answer without key). */
	static SurveyInstance instance(Survey survey, SurveyState state, Character valid, Integer filledDaysAgo, String key, String businessData,
			String... answerKeys) throws Exception {
		SurveyInstance i = new SurveyInstance();
		i.setSurvey(survey);
		i.setSurveyState(state);
		i.setIsValidResponse(valid);
		i.setFillDate(filledDaysAgo == null ? null : daysAgo(filledDaysAgo));
		i.setBusinessKey(key);
		i.setBusinessData(businessData);
		ProfileInstance person = new ProfileInstance();
		person.setAccountProfile(survey.getTarget().getAccountProfile());
		person.setBusinessData("cd_instituic=11");
		i.setProfileInstance(db.getProfileInstanceDataSet().insert(person));
		i = db.getSurveyInstanceDataSet().insert(i);
		for (String answerKey : answerKeys.length == 0 ? new String[] { null } : answerKeys) {
			Answer a = new Answer();
			a.setSurveyInstance(i);
			a.setValue("x");
			a.setBusinessKey(answerKey);
			db.getAnswerDataSet().insert(a);
		}
		return i;
	}

	/** "label=value" of each row of a table drawn by the statistics page. */
	static List<String> rows(String html, String tableID) {
		List<String> rows = new ArrayList<>();
		Matcher m = Pattern.compile("<tr><td>([^<]*)</td><td class=\"num\">(\\d+)</td>")
				.matcher(html.substring(html.indexOf("<table id=\"" + tableID + "\">"), html.indexOf("</table>", html.indexOf(tableID))));
		while (m.find())
			rows.add(m.group(1) + "=" + m.group(2));
		return rows;
	}

	@Test
	public void surveyStatisticsPage() throws Exception {
		Survey s = survey("Stats " + System.nanoTime());
		instance(s, SurveyStates.PENDING, null, null, UC_A, null);
		instance(s, SurveyStates.FILLED, 'Y', 2, UC_A, null, null, null);
		instance(s, SurveyStates.FILLED, 'N', 2, UC_B, null);
		instance(s, SurveyStates.CLOSED, 'Y', 1, null, null, UC_A);
		instance(s, SurveyStates.CANCELED, 'N', null, UC_B, null);
		String day2 = new SimpleDateFormat("dd/MM/yyyy").format(daysAgo(2)), day1 = new SimpleDateFormat("dd/MM/yyyy").format(daysAgo(1));
		TestProgram.Client client = new TestProgram.Client(null);

		String page = client.get("page?stage=SurveyStatsStage&surveyID=" + s.getId());
		assertTrue(page.contains("<h1>" + s.getTitle() + "</h1>"));
		assertTrue(page, page.contains("<td id=\"total\">5</td>") && page.contains("<td id=\"completed\">4</td>"));
		assertTrue(page, page.contains("<td id=\"totalDays\">21</td>") && page.contains("<td id=\"daysLeft\">10</td>"));
		assertEquals("[Canceled (invalid)=1, Closed (valid)=1, Filled (invalid)=1, Filled (valid)=1, Pending=1]",
				rows(page, "BY_STATE").stream().sorted().toList().toString());
		assertEquals(Arrays.asList(day2 + "=2", day1 + "=1"), rows(page, "BY_DATE"));

		// The course-unit codes filter the figures; the key may be on the instance or on an answer
		page = client.get("page?stage=SurveyStatsStage&surveyID=" + s.getId() + "&codeLetivo=201920&codePeriodo=S1&codeDiscip=1234");
		assertEquals("[Closed (valid)=1, Filled (valid)=1, Pending=1]", rows(page, "BY_STATE").stream().sorted().toList().toString());
		assertEquals(Arrays.asList(day2 + "=1", day1 + "=1"), rows(page, "BY_DATE"));
		String details = client.get("ajax/SurveyStatsStage/surveyDetails?surveyID=" + s.getId() + "&businessKeyUC=201920:S1:1234");
		assertTrue(details, details.contains("\"total\":\"3\"") && details.contains("\"completed\":\"2\"") && details.contains("\"mandatory\":\"true\""));

		// No survey: the page shows no details and empty figures; surveyDetails answers nothing
		page = client.get("page?stage=SurveyStatsStage");
		assertTrue(page.contains("No survey chosen") && rows(page, "BY_STATE").isEmpty() && rows(page, "BY_DATE").isEmpty());
		assertEquals("", client.get("ajax/SurveyStatsStage/surveyDetails"));
	}

	@Test
	public void editorTags() throws Exception {
		Survey s = survey("Tags " + System.nanoTime());
		Long formID = s.getForm().getId(), targetID = s.getTarget().getId();
		TestProgram.Client client = new TestProgram.Client(null);
		String page = client.get("comquest/example/EditorTags.jsp?formID=" + formID + "&targetID=" + targetID + "&surveyID=" + s.getId());
		// FormEditorField: its title, links, window script and the ComQuest contributions
		assertTrue(page.contains("value=\"" + s.getTitle() + " form\"") && page.contains("href='page?stage=surveypreview&id=" + formID + "'"));
		assertTrue(page.contains("Ext.create('comquest.FormEditWindow'") && page.contains("formID: " + formID + "});") && page.contains("yesIcon"));
		assertTrue(page.contains("src=\"js/comquest.js\"") && page.contains("href=\"css/css_comquest.css\""));
		// TargetEditorField: the target's description and the selection window with its flags and profiles
		assertTrue(page.contains("<input type=\"hidden\" id=\"target\" name=\"target\" value=\"" + targetID + "\"/>"));
		assertTrue(page.contains("value=\"" + s.getTitle() + " target\"") && page.contains("targetID: " + targetID + ","));
		assertTrue(page.contains("newTargets: true,") && page.contains("deleteTargets: false,") && page.contains("{'k':'user', 'v':'User'}"));
		// SurveyGeneratorsEditorField: the edit link and the window on the survey's target
		assertTrue(page.contains("<a id='generatorsEditLink' href='#'>Edit generators</a>"));
		assertTrue(page.contains("surveyID: " + s.getId() + ",") && page.contains("targetDesc: '" + s.getTitle() + " target',"));
		// EmbededFormField draws nothing of its own
		assertTrue(page.contains("<div class=\"difField\" id=\"embededField\">\n<span class=\"fieldError\""));

		// Without values: the empty texts, no target id in the script
		page = client.get("comquest/example/EditorTags.jsp");
		assertTrue(page.contains("value=\"\" placeholder=\"No form defined\"") && page.contains("value=\"\" placeholder=\"No target defined\""));
		assertFalse(page.contains("targetID:") || page.contains("surveyID:"));
	}

	static void set(Object target, String field, Object value) throws Exception {
		Field f = OpenSurveysProgressCache.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void openSurveysMonitor() throws Exception {
		Survey pea = survey("PEA-E " + System.nanoTime()), ped = survey("PEA-D " + System.nanoTime());
		instance(pea, SurveyStates.FILLED, 'Y', 1, null, "cd_cur_dis=9401");
		instance(pea, SurveyStates.PENDING, null, null, null, "cd_cur_dis=9402");
		instance(ped, SurveyStates.CLOSED, 'Y', 1, null, "cd_curso=9401");
		ComQuestConfiguration config = ComQuestConfiguration.getInstance();
		config.setShowPublicOpenSurveyProgressMonitor(true);
		TestProgram.Client client = new TestProgram.Client(null);
		try {
			// H2 cannot run ComQuestRules.getOpenSurveys (its GROUP BY start_date names a select alias): no monitor, the events fail
			assertFalse(client.get("comquest/example/EditorTags.jsp").contains("surveyMonitor"));
			client.get("ajax/ComQuestData/surveymonitordataualgtotals");
			assertEquals(500, client.status);

			// The rest of the job, on the cache holding the rows getOpenSurveys gives on Oracle
			List<GenericBeanAttributes> open = new ArrayList<>();
			for (Survey s : new Survey[] { pea, ped }) {
				GenericBeanAttributes row = new GenericBeanAttributes();
				row.setAttribute("id", s.getId());
				row.setAttribute("title", s.getTitle());
				open.add(row);
			}
			Object cache = sun.reflect.ReflectionFactory.getReflectionFactory()
					.newConstructorForSerialization(OpenSurveysProgressCache.class, Object.class.getDeclaredConstructor()).newInstance();
			set(cache, "generatedTime", new Date());
			set(cache, "openSurveys", open);
			set(null, "instance", cache);
			String page = client.get("comquest/example/EditorTags.jsp");
			assertTrue(page.contains("Open surveys") && page.contains("<div id=\"surveyMonitor\"></div>") && page.contains("src=\"js/extjs_4.x/extjs/ext-all.js\""));
			assertTrue(page.contains("valueFields: 'value0,value1',") && page.contains("unitNames : '" + pea.getTitle() + "," + ped.getTitle() + "',"));
			assertTrue(page.contains("url : 'ajax/ComQuestData/surveymonitordatasurveysbydate'"));
			client.get("ajax/ComQuestData/surveymonitordatasurveysbydate"); // CONNECT BY: not on H2
			assertEquals(500, client.status);

			// UALG mode: the PEA and PED surveys (as determineUALGSurveyIDs finds them from the titles) per institution and course
			config.setActivateModuleUALG(true);
			set(cache, "peaIDs", pea.getId().toString());
			set(cache, "pedIDs", ped.getId().toString());
			try (Statement st = ComQuestFactory.getSession().connection().createStatement()) {
				st.execute("create table if not exists tbinstituic (cd_instituic number, ds_instituic varchar(100), ds_inst_abr varchar(20))");
				st.execute("create table if not exists cursos (cd_curso varchar(10), nm_curso varchar(100), nm_cur_abr varchar(20), cd_instituic number)");
				st.execute("merge into tbinstituic (cd_instituic, ds_instituic, ds_inst_abr) key (cd_instituic) values (12, 'School of Tests', 'EST'), (13, 'School X', 'ESX')");
				st.execute("merge into cursos (cd_curso, nm_curso, nm_cur_abr, cd_instituic) key (cd_curso) values ('9401', 'Testing', 'TST', 12), ('9402', 'Other', 'OTH', 13)");
			}
			page = client.get("comquest/example/EditorTags.jsp");
			assertTrue(page.contains("id: 'surveyMonitorWindow'") && page.contains("url : 'ajax/ComQuestData/surveymonitordataualgtotals'"));
			String totals = client.get("ajax/ComQuestData/surveymonitordataualgtotals");
			assertTrue(totals, totals.contains("\"key\":\"EST\",\"desc\":\"School of Tests\",\"percent_pea\":100,\"percent_ped\":100")
					&& totals.contains("\"key\":\"ESX\",\"desc\":\"School X\",\"percent_pea\":0,"));
			String courses = client.get("ajax/ComQuestData/surveymonitordataualgtotalscurso?cd_instituic=12");
			assertTrue(courses, courses.contains("\"total\":1,") && courses.contains("\"desc\":\"Testing\",\"key\":\"9401\",\"percent_pea\":100,\"percent_ped\":100"));
			assertEquals("", client.get("ajax/ComQuestData/surveymonitordataualgtotalscurso?cd_instituic="));
		}
		finally {
			config.setShowPublicOpenSurveyProgressMonitor(false);
			config.setActivateModuleUALG(false);
			set(null, "instance", null);
		}
	}
}
