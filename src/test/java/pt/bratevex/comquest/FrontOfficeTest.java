/*
 * Drives the respondent pages over HTTP through TestProgram clients. start saves a two-page form
 * through the form designer's JSON endpoint as user bo, records each returned question id by
 * title, and makes a user target and a public target. Each test creates a survey on that form,
 * which for the user target also generates one instance per user. It then opens the fill stage as
 * a named user or anonymously and posts form-encoded answers. Input names are read from the
 * returned HTML with field. Results are checked by reading instances and answers back after
 * clearing the session, with state ids compared as raw numbers: 3 once opened, 4 once sent.
 */
package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import pt.bratevex.comquest.TestProgram.Client;
import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Lov;
import pt.bratevex.comquest.model.data.LovEntry;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/** A respondent opens, fills and sends a survey over HTTP (stage FillSurveyEmbeded and its views). */
public class FrontOfficeTest {

	/**
	 * Each request appends its own parameters (id or surveyID, securityKey, welcomeViewed,
	 * nextSurvey) after this stage with &.
	 */
	private static final String FILL = "page?stage=FillSurveyEmbeded";
	private static IComQuestService s;
	/**
	 * Set by start; every survey the tests create uses this one form.
	 */
	private static Long formID;
	private static Target userTarget, publicTarget;
	/** Question title → id, from the form designer's answer. */
	private static Map<String, Long> questions = new HashMap<>();

	/**
	 * Builds one question as the form designer posts it: text fields blank, counts 0, limits as
	 * JSON null, and id 0 for a new question. Only "Your comment" is mandatory. lov_id is first
	 * set to 0 with the other counts, then replaced by lovID at the end.
	 */
	private static JSONObject question(String type, String title, String typeConfig, long position, Object lovID) {
		JSONObject q = new JSONObject();
		for (String key : new String[] {"description", "tip", "help", "autoFillExpression", "style", "businessUid"})
			q.put(key, "");
		q.put("id", 0);
		q.put("title", title);
		q.put("type", type);
		q.put("typeConfig", typeConfig == null ? "" : typeConfig);
		q.put("isActive", "Y");
		q.put("isMandatory", title.equals("Your comment") ? "Y" : "N");
		q.put("isReadonly", "N");
		q.put("isValidateResponse", "N");
		q.put("autoNumber", true);
		q.put("autoNumberIndentQuestions", false);
		q.put("autoNumberShowParent", false);
		for (String key : new String[] {"autoNumberUnindentLevels", "minValidResponses", "maxValidResponses", "lov_id"})
			q.put(key, 0);
		for (String key : new String[] {"regExpression", "minimumLimit", "maximumLimit"})
			q.put(key, JSONNull.getInstance());
		q.put("position", position);
		q.put("lov_id", lovID);
		return q;
	}

	/**
	 * A page without questions gets an empty array, as the Blank page does.
	 */
	private static JSONObject page(String title, long position, JSONObject... questions) {
		JSONObject p = new JSONObject();
		p.put("id", 0);
		p.put("title", title);
		p.put("description", "");
		p.put("position", position);
		p.put("questions", JSONArray.fromObject(questions));
		return p;
	}

	/** A form of two pages (every question type, options from typeConfig and from a LOV) drawn with the form designer, and two targets. */
	@BeforeClass
	public static void start() throws Exception {
		TestProgram.http();
		s = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		Lov lov = new Lov();
		lov.setAccount(s.getAccountDataSet().get("1"));
		lov.setDescription("FO grades");
		lov.setIsActive('Y');
		lov = s.getLovDataSet().insert(lov);
		// Keys are the first letters P, F and G, so the page shows option value G for Good.
		for (String value : new String[] {"Poor", "Fair", "Good"}) {
			LovEntry entry = new LovEntry();
			entry.setLov(lov);
			entry.setKey(value.substring(0, 1));
			entry.setValue(value);
			LovEntry.getDataSetInstance().insert(entry);
		}

		// The StaticHTML question carries its HTML in the description; the Group "Teacher" holds
		// two nested questions.
		JSONObject staticHTML = question("StaticHTML", "Note", null, 4, 0), teacher = question("Group", "Teacher", null, 5, 0);
		staticHTML.put("description", "<p><i>Thanks for your time.</i></p>");
		teacher.put("questions", JSONArray.fromObject(new JSONObject[] {question("Text", "Teacher name", null, 1, 0),
				question("Radio", "Was the teacher clear?", "Yes|||No", 2, 0)}));
		JSONObject form = new JSONObject();
		form.put("id", 0);
		form.put("title", "FO course feedback");
		form.put("autoNumber", true);
		form.put("autoNumberTemplate", "");
		form.put("autoNumberType", "N");
		form.put("autoNumberDynamic", true);
		form.put("pageMode", "P");
		form.put("questionPages", JSONArray.fromObject(new JSONObject[] {
				page("About you", 1, question("Text", "Your comment", null, 1, 0), question("Number", "Hours per week", null, 2, 0),
						question("Date", "Start date", null, 3, 0), question("Check", "I attended every class", null, 4, 0),
						question("Radio", "Would you recommend it?", "Yes###true|||No###false", 5, 0), question("ComboBox", "Year", "First|||Second|||Third", 6, 0)),
				page("Blank", 2), page("The course", 3, question("CheckList", "What did you use?", "Books|||Slides|||Videos", 1, 0),
						question("ComboBox", "Overall grade", null, 2, lov.getId()), question("RichText", "Anything else?", null, 3, 0), staticHTML, teacher)}));
		Client bo = new Client("bo");
		// Posts the form JSON as bo; the saved form, with real ids, comes back under data.
		JSONObject saved = JSONObject.fromObject(bo.call("POST", "ajax/ComQuestData/form", "application/json", form.toString())).getJSONObject("data");
		formID = saved.getLong("id");
		// getJSONArray is called on each top-level question, so the saved JSON must give every
		// question a questions array, even an empty one.
		for (Object p : saved.getJSONArray("questionPages"))
			for (Object q : ((JSONObject) p).getJSONArray("questions")) {
				questions.put(((JSONObject) q).getString("title"), ((JSONObject) q).getLong("id"));
				for (Object inner : ((JSONObject) q).getJSONArray("questions"))
					questions.put(((JSONObject) inner).getString("title"), ((JSONObject) inner).getLong("id"));
			}
		userTarget = TestProgram.target(lov.getAccount(), "user", "FO user", null, null);
		publicTarget = TestProgram.target(lov.getAccount(), "public", "FO public", null, null);
	}

	/** A survey open since yesterday, created through the flow; with the user target its instances are generated (one per user). */
	private static Survey survey(String title, Target target, char type, Survey parent) throws Exception {
		// Open from yesterday to tomorrow. The businessUid is the title with spaces as hyphens,
		// which the public link uses, and the thank-you message names the title.
		Survey survey = TestProgram.survey(s.getAccountDataSet().get("1"), title, s.getFormDataSet().get(formID.toString()), target,
				TestProgram.day(-1), TestProgram.day(1));
		survey.setSurvey(parent);
		survey.setBusinessUid(title.replace(' ', '-'));
		survey.setThankYouMessage("Thanks from " + title);
		survey.setSurveyType(type);
		survey = ComQuestFlow.getInstance().createSurvey(survey).getValue();
		// Only user-target surveys get instances here; a public survey's instance comes from the
		// welcome form.
		if (target == userTarget)
			ComQuestAPI.generateSurveyInstances(survey.getId());
		return survey;
	}

	private static SurveyInstance instance(Survey survey, String user) {
		// Clears the session so the query sees rows written by the HTTP requests. A user without
		// '=' means id=<user>, and one with '=' (email=...) is the whole parameter list.
		// singleValue expects exactly one match.
		ComQuestFactory.getSession().clear();
		return s.getSurveyInstanceDataSet().query().equals("survey.id", survey.getId().toString())
				.equals("profileInstance.parameterList", user.contains("=") ? user : "id=" + user).singleValue();
	}

	private static long state(SurveyInstance instance) {
		ComQuestFactory.getSession().clear();
		return s.getSurveyInstanceDataSet().get(instance.getId().toString()).getSurveyState().getId();
	}

	private static String value(SurveyInstance instance, String question) {
		ComQuestFactory.getSession().clear();
		Answer answer = s.getAnswerDataSet().query().equals("surveyInstance.id", instance.getId().toString())
				.equals("question.id", questions.get(question).toString()).singleValue();
		return answer.getValue();
	}

	/** The input name the page gives a question (survey_question_<qid>_<answerId>). */
	private static String field(String html, String question) {
		// The answer id after the question id is not known ahead, so any digits match. The assert
		// names the question when its input is missing.
		Matcher m = Pattern.compile("name=\"(survey_question_" + questions.get(question) + "_\\d+)\"").matcher(html);
		assertTrue(question, m.find());
		return m.group(1);
	}

	private static String post(Client client, String body) throws Exception {
		return client.call("POST", FILL, "application/x-www-form-urlencoded", body);
	}

	@Test
	public void openAsOwnerAndByKey() throws Exception {
		Survey survey = survey("FO open", userTarget, 'S', null);
		SurveyInstance own = instance(survey, "aluno"), other = instance(survey, "bo");
		// The owner opening their own instance gets the form at once, and its state becomes 3.
		String html = new Client("aluno").get(FILL + "&id=" + own.getId());
		assertTrue(html.contains("<h1>FO open</h1>") && html.contains("name=\"_formsubmitname\" value=\"survey\""));
		assertEquals(3L, state(own));

		Client visitor = new Client(null);
		// An anonymous visitor with the instance's key first sees the welcome page without the
		// form; with welcomeViewed=true the form itself appears.
		html = visitor.get(FILL + "&id=" + other.getId() + "&securityKey=" + TestProgram.key(other));
		assertTrue(html.contains("class=\"start\"") && !html.contains("_formsubmitname"));
		html = visitor.get(FILL + "&id=" + other.getId() + "&securityKey=" + TestProgram.key(other) + "&welcomeViewed=true");
		assertTrue(html.contains(field(html, "Your comment")));
		// a key of another instance, and someone else's instance without a key: the feedback stage
		assertTrue(new Client(null).get(FILL + "&id=" + own.getId() + "&securityKey=" + TestProgram.key(other)).contains("class=\"feedback\""));
		assertTrue(new Client("boro").get(FILL + "&id=" + own.getId()).contains("class=\"feedback\""));
	}

	@Test
	public void saveThenClose() throws Exception {
		SurveyInstance own = instance(survey("FO send", userTarget, 'S', null), "aluno");
		Client aluno = new Client("aluno");
		String html = aluno.get(FILL + "&id=" + own.getId());
		// Answers 2 to the recommendation radio, 7 hours, 3 for the overall grade and Rui as
		// teacher name, but leaves the mandatory comment out.
		String form = "_formsubmitname=survey&welcomeViewed=true&id=" + own.getId() + "&" + field(html, "Would you recommend it?") + "=2&"
				+ field(html, "Hours per week") + "=7&" + field(html, "Overall grade") + "=3&" + field(html, "Teacher name") + "=Rui";
		// a plain save keeps a partial answer (the mandatory comment is blank)
		post(aluno, form + "&submitAction=Save");
		assertEquals("2", value(own, "Would you recommend it?"));
		assertEquals("Rui", value(own, "Teacher name"));
		assertEquals(3L, state(own));
		// closing without the mandatory answer is refused and says why
		assertTrue(post(aluno, form + "&submitAction=Close+survey").contains("Required"));
		assertEquals(3L, state(own));

		// With the comment added, the close succeeds: the feedback page, state 4 and the stored
		// comment.
		html = post(aluno, form + "&" + field(html, "Your comment") + "=Good+course&submitAction=Close+survey");
		assertTrue(html.contains("class=\"feedback\"") && html.contains("Your answers were sent."));
		assertEquals(4L, state(own));
		assertEquals("Good course", value(own, "Your comment"));
		// a filled instance takes no more answers
		assertTrue(post(aluno, form + "&" + field(html(aluno, own), "Your comment") + "=Changed&submitAction=Save").contains("class=\"filled\""));
		assertEquals("Good course", value(own, "Your comment"));
	}

	private static String html(Client client, SurveyInstance instance) throws Exception {
		return client.get(FILL + "&id=" + instance.getId());
	}

	@Test
	public void publicSurvey() throws Exception {
		Survey survey = survey("FO public", publicTarget, 'S', null);
		// the public link by the survey's businessUid, a REST extra parameter
		assertTrue(new Client(null).get("page/" + survey.getBusinessUid() + "?stage=FillSurveyEmbeded").contains("name=\"publicSurveyForm\""));
		Client visitor = new Client(null);
		// Opening by surveyID gives the welcome form, which shows a code the visitor must type
		// back.
		String html = visitor.get(FILL + "&surveyID=" + survey.getId());
		String form = "_formsubmitname=publicSurveyForm&welcomeViewed=true&surveyID=" + survey.getId() + "&name=Ana+Lima";
		// a wrong e-mail, then a wrong code: the welcome form again, no instance
		html = post(visitor, form + "&email=ana@&_captcha=" + code(html));
		assertTrue(html.contains("Invalid e-mail address"));
		html = post(visitor, form + "&email=ana@example.org&_captcha=0");
		assertTrue(html.contains("The code does not match."));
		assertEquals(0, s.getSurveyInstanceDataSet().query().equals("survey.id", survey.getId().toString()).count());

		// The code is taken from the page just returned.
		html = post(visitor, form + "&email=ana@example.org&_captcha=" + code(html));
		// The new instance is found by its parameter list email=..., and the profile's name comes
		// from the name field.
		SurveyInstance created = instance(survey, "email=ana@example.org");
		assertEquals("Ana Lima", created.getProfileInstance().getBusinessName());
		// Sending the answers shows the survey's own thank-you message and moves the instance to
		// state 4.
		html = post(visitor, "_formsubmitname=survey&welcomeViewed=true&id=" + created.getId() + "&" + field(html, "Your comment") + "=Fine&submitAction=Send+survey");
		assertTrue(html.contains("Thanks from FO public"));
		assertEquals(4L, state(created));
	}

	private static String code(String html) {
		// The code is the digits in bold after the word code.
		Matcher m = Pattern.compile("code <b>(\\d+)</b>").matcher(html);
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void surveyFormDrawn() throws Exception {
		String html = html(new Client("aluno"), instance(survey("FO form", userTarget, 'S', null), "aluno"));
		// two wizard steps (a page with no questions is none), numbering, and each question type's input
		assertTrue(html.contains(">About you</li>") && html.contains(">The course</li>"));
		assertFalse(html.contains(">Blank</li>") || html.contains("pageIndex != 2"));
		// Numbering runs across pages: page 1 holds 1 to 6 and page 3 continues at 7, 8 and 9. The
		// StaticHTML note takes no number, so the Teacher group is 10 and its two children are 11
		// and 12.
		assertTrue(html.contains("1. Your comment") && html.contains("6. Year") && html.contains("10. Teacher") && html.contains("12. Was the teacher clear?"));
		assertTrue(html.matches("(?s).*<textarea id=\"" + field(html, "Your comment") + "\".*"));
		assertTrue(html.contains("placeholder=\"dd-mm-yyyy\"") && html.contains("type=\"checkbox\" id=\"" + field(html, "I attended every class")));
		assertTrue(html.contains("type=\"radio\" id=\"" + field(html, "Would you recommend it?") + "_1\""));
		assertTrue(html.contains("<option value=\"2\">Second</option>") && html.contains("<option value=\"G\">Good</option>"));
		// The third CheckList option's name ends in _3_.
		assertTrue(html.contains("name=\"survey_question_" + questions.get("What did you use?") + "_3_"));
		assertTrue(html.contains("htmlEditor") && html.contains("<i>Thanks for your time.</i>"));
	}

	@Test
	public void instanceContributions() throws Exception {
		SurveyInstance own = instance(survey("FO contribs", userTarget, 'S', null), "aluno");
		own.setJavaScriptContrib("initX();");
		// The library list has an empty item between two names; the page still includes both
		// libraries' scripts.
		own.setJavaScriptLibs("ExtBaseScript,,DiFComponents");
		own.setCssContrib(".foX { color: red; }");
		s.getSurveyInstanceDataSet().update(own);
		String html = html(new Client("aluno"), own);
		assertTrue(html.contains("initX();") && html.contains(".foX { color: red; }"));
		assertTrue(html.contains("src=\"js/extjs_4.x/extjs/ext-all.js\"") && html.contains("src=\"js/dif/difcomponents.js\""));
	}

	@Test
	public void compositeSections() throws Exception {
		// A type 'C' survey with two 'S' sections as children, each getting its own generated
		// instances.
		Survey main = survey("FO composite", userTarget, 'C', null);
		survey("FO section A", userTarget, 'S', main);
		survey("FO section B", userTarget, 'S', main);
		SurveyInstance own = instance(main, "aluno");
		Client aluno = new Client("aluno");
		String html = html(aluno, own);
		assertTrue(html.contains("FO section A") && html.contains("FO section B") && html.contains("nextSurvey=true"));
		// With nextSurvey=true the first section opens, numbered 1 / 2, with a button to close it
		// and go on.
		html = aluno.get(FILL + "&id=" + own.getId() + "&welcomeViewed=true&nextSurvey=true");
		assertTrue(html.contains("1 / 2: FO section A") && html.contains("Close and go to the next section"));
		// Closing section A opens B, the last section, which has no next-section button.
		html = post(aluno, "_formsubmitname=survey&welcomeViewed=true&id=" + own.getId() + "&" + field(html, "Your comment") + "=A&submitAction=Close+and+go+to+the+next+section");
		assertTrue(html.contains("2 / 2: FO section B"));
		assertFalse(html.contains("Close and go to the next section"));
	}
}
