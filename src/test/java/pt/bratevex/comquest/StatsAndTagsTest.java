package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyState;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/** The survey statistics page, the editor tags and the open-surveys monitor (both on the example page). */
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
		Account account = db.getAccountDataSet().get("1");
		Survey s = TestProgram.survey(account, title, TestProgram.form(title + " form"), TestProgram.target(account, "user", title + " target", null, null),
				daysAgo(10), daysAgo(-10));
		s.setDescription("About " + title);
		return db.getSurveyDataSet().insert(s);
	}

	/** An instance with one answer per answer key given (null: an answer without key). */
	static SurveyInstance instance(Survey survey, SurveyState state, Character valid, Integer filledDaysAgo, String key, String... answerKeys)
			throws Exception {
		SurveyInstance i = new SurveyInstance();
		i.setSurvey(survey);
		i.setSurveyState(state);
		i.setIsValidResponse(valid);
		i.setFillDate(filledDaysAgo == null ? null : daysAgo(filledDaysAgo));
		i.setBusinessKey(key);
		ProfileInstance person = new ProfileInstance();
		person.setAccountProfile(survey.getTarget().getAccountProfile());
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
		instance(s, SurveyStates.PENDING, null, null, UC_A);
		instance(s, SurveyStates.FILLED, 'Y', 2, UC_A, null, null);
		instance(s, SurveyStates.FILLED, 'N', 2, UC_B);
		instance(s, SurveyStates.CLOSED, 'Y', 1, null, UC_A);
		instance(s, SurveyStates.CANCELED, 'N', null, UC_B);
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

		// A window still to come has all its days left; with only a start date the page shows no day counts
		Survey later = survey("Later " + System.nanoTime());
		later.setStartDate(daysAgo(-5));
		db.getSurveyDataSet().update(later);
		page = client.get("page?stage=SurveyStatsStage&surveyID=" + later.getId());
		assertTrue(page, page.contains("<td id=\"totalDays\">6</td>") && page.contains("<td id=\"daysLeft\">6</td>") && page.contains("<td id=\"daysPassed\">0</td>"));
		later.setEndDate(null);
		db.getSurveyDataSet().update(later);
		page = client.get("page?stage=SurveyStatsStage&surveyID=" + later.getId());
		assertTrue(page, page.contains("<td id=\"total\">0</td>") && !page.contains("totalDays"));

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
		assertTrue(page.contains("Ext.create('comquest.FormEditWindow'") && page.contains("formID: " + formID + ",") && page.contains("yesIcon"));
		assertTrue(page.contains("src=\"js/comquest.js\"") && page.contains("href=\"css/css_comquest.css\""));
		// each script and stylesheet the page names (Ext JS, the framework's and ComQuest's) is served from the site root
		List<String> files = new ArrayList<>();
		Matcher m = Pattern.compile("<(?:script|link) [^>]*(?:src|href)=\"([^\"]+)\"").matcher(page);
		while (m.find()) {
			client.get(m.group(1));
			files.add(m.group(1) + "=" + client.status);
		}
		assertEquals(7, files.size());
		assertTrue(files.toString(), files.stream().allMatch(f -> f.endsWith("=200")));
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

	@Test
	public void openSurveysMonitor() throws Exception {
		// the setting is off by default: the monitor draws nothing
		assertFalse(new TestProgram.Client(null).get("comquest/example/EditorTags.jsp").contains("surveyMonitor"));
	}
}
