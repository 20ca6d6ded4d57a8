/*
 * Drives the back-office JSON data stages over HTTP as user "bo", covering form design, dependency
 * rules and their error list, auto-numbering, targets, filters, generators and their question
 * mapping, lists of values and account figures, then the ComQuestDataBO stages as other users. The
 * class-level start brings up the HTTP front and creates the shared account, its two profiles and
 * the back-office user webbo mapped to it; each test then builds its own rows on that account.
 * Checks that follow an HTTP call read through db(), which closes the current sessions first,
 * while rows set up before a call are inserted through service directly.
 */
package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.json.JSONObject;
import pt.bratevex.comquest.TestProgram.Client;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.AccountUser;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.Lov;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.impl.IdentityManagerImpl;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.hibernate.HibernateUtil;

/** The back-office data stages over HTTP, the current user and the invalid-user page. */
public class WebFrontTest {

	/**
	 * DATA is the prefix of every data stage path; call sends each body with the JSON content
	 * type.
	 */
	private static final String DATA = "ajax/ComQuestData/", JSON = "application/json";
	private static IComQuestService service;
	/** An account of these tests, with the user and public profiles, and its back-office user "webbo". */
	private static Account account;
	/**
	 * One client for all tests, so its session cookie carries from one test to the next.
	 */
	private static Client bo = new Client("bo");

	@BeforeClass
	public static void start() throws Exception {
		TestProgram.http();
		service = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		account = newAccount("web");
		profile(account, "user");
		profile(account, "public");
		user("webbo", "AccountAdministrators", null, null);
		accountUser("webbo", account);
	}

	/** The service on a fresh session, so what the program wrote is read from the database. */
	private static IComQuestService db() {
		// Reads after an HTTP call must come through here rather than through service directly.
		HibernateUtil.closeCurrentSessions();
		return service;
	}

	private static Account newAccount(String name) {
		Account a = new Account();
		a.setName(name);
		a.setDescription(name);
		// Country "169" is the one StartTest also uses for a new account.
		a.setCountry(service.getCountryDataSet().get("169"));
		return service.getAccountDataSet().insert(a);
	}

	/**
	 * The shared account gets only the user and public profiles, so filters and targets in these
	 * tests use "user".
	 */
	private static AccountProfile profile(Account a, String profileID) {
		AccountProfile p = new AccountProfile();
		p.setAccount(a);
		p.setProfileClassId(profileID);
		return service.getAccountProfileDataSet().insert(p);
	}

	private static void accountUser(String userID, Account a) {
		AccountUser u = new AccountUser();
		u.setAccount(a);
		u.setUserId(userID);
		service.getAccountUserDataSet().insert(u);
	}

	/** A user of the identity stand-in, password "a" (in groups the other tests' audiences do not count). */
	private static void user(String id, String group, String email, String accountID) {
		// The group is passed to the constructor and also added to the group IDs; the accountID
		// attribute is set only when given, and currentUser and invalidUser rely on it being
		// present or absent.
		DIFUserImpl user = new DIFUserImpl(id, id, group);
		user.getGroupIDs().add(group);
		user.setEmail(email);
		if (accountID != null)
			user.setAttribute("accountID", accountID);
		((IdentityManagerImpl) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class)).addUser(user, "a");
	}

	private static Survey survey(String title, char active, Form form, Target target) {
		// Stored without start and end dates.
		Survey s = TestProgram.survey(account, title, form, target, null, null);
		// Replaces the 'Y' set by TestProgram.survey before the row is inserted.
		s.setIsActive(active);
		return service.getSurveyDataSet().insert(s);
	}

	private static Target target(String description) {
		return TestProgram.target(account, "user", description, null, null);
	}

	private static JSONObject json(String text) {
		return JSONObject.fromObject(text);
	}

	/**
	 * Sends the body as JSON and parses the reply as a JSON object; checks that expect an empty
	 * reply call bo.get directly instead.
	 */
	private static JSONObject call(String method, String path, String body) throws Exception {
		return json(bo.call(method, DATA + path, JSON, body));
	}

	/**
	 * Written with single quotes and turned into double quotes at the end, so titles and extra
	 * must not hold a quote meant to stay single. Id 0 marks a new question; extra is added after
	 * position, such as ",'forDeletion':true" or a nested "questions" array.
	 */
	private static String question(long id, String title, int position, String extra) {
		return ("{'id':" + id + ",'title':'" + title + "','description':'','tip':'','help':'','type':'Text','typeConfig':'',"
				+ "'autoFillExpression':'','isActive':'Y','isMandatory':'N','isReadonly':'N','autoNumber':true,'autoNumberIndentQuestions':false,"
				+ "'autoNumberShowParent':false,'autoNumberUnindentLevels':0,'style':'','isValidateResponse':'N','minValidResponses':0,"
				+ "'maxValidResponses':0,'businessUid':'','regExpression':null,'minimumLimit':null,'maximumLimit':null,'lov_id':0,"
				+ "'position':" + position + extra + "}").replace('\'', '"');
	}

	/**
	 * questions is the joined JSON of the page's questions, built with question.
	 */
	private static String page(long id, String title, int position, String questions) {
		return ("{'id':" + id + ",'title':'" + title + "','description':'','position':" + position + ",'questions':[" + questions + "]}").replace('\'', '"');
	}

	/**
	 * Id 0 is for a POST; the stage rejects a POST whose id is set, as formDesigner checks with id
	 * 5.
	 */
	private static String form(long id, String title, String pages) {
		return ("{'id':" + id + ",'title':'" + title + "','autoNumber':true,'autoNumberTemplate':'','autoNumberType':'N',"
				+ "'autoNumberDynamic':false,'pageMode':'P','questionPages':[" + pages + "]}").replace('\'', '"');
	}

	/** POST of a form with pages P1 (q1, q2) and P2 (q3); the saved form. */
	private static Form newForm(String title) throws Exception {
		// The form has pages P1 (q1, q2) and P2 (q3), all with id 0; the reply's "data" is the
		// stored form.
		JSONObject saved = call("POST", "form", form(0, title, page(0, "P1", 1, question(0, "q1", 1, "") + "," + question(0, "q2", 2, ""))
				+ "," + page(0, "P2", 2, question(0, "q3", 1, "")))).getJSONObject("data");
		// the answer is the form read back
		assertEquals(2, saved.getJSONArray("questionPages").size());
		// Read back by the id the reply gave, through a fresh session.
		return db().getFormDataSet().get(saved.getString("id"));
	}

	/** The questions of a form by title: q1, q2, q3. */
	private static List<Long> questionIDs(Form form) {
		List<Long> ids = new ArrayList<Long>();
		for (String title : new String[] {"q1", "q2", "q3"})
			ids.add(db().getQuestionDataSet().query().equals("questionPage.form.id", form.getId().toString()).equals("title", title).singleValue().getId());
		return ids;
	}

	/**
	 * Takes one field from each row of the reply's "data" array as text; a JSON null comes back as
	 * "null", as the check on autoNumberResult shows.
	 */
	private static List<String> column(JSONObject response, String field) {
		List<String> values = new ArrayList<String>();
		for (Object row : response.getJSONArray("data"))
			values.add(((JSONObject) row).getString(field));
		return values;
	}

	@Test
	public void formDesigner() throws Exception {
		Form form = newForm("Course feedback");
		JSONObject loaded = json(bo.get(DATA + "form?id=" + form.getId())).getJSONObject("data");
		JSONObject page = loaded.getJSONArray("questionPages").getJSONObject(0);
		// Checks title, page count and that the first page points back to the form in one string.
		assertEquals("Course feedback|2|" + form.getId(), loaded.getString("title") + "|" + loaded.getJSONArray("questionPages").size() + "|" + page.getString("form_id"));
		assertEquals(page.getString("id"), page.getJSONArray("questions").getJSONObject(0).getString("questionPage_id"));

		// PUT: rename, drop q2, add q4 to P2; the reloaded form comes back
		List<Long> q = questionIDs(form);
		// p1 is the page of q1 and p2 the page of q3, so the PUT can name the existing pages by
		// id.
		Long p1 = db().getQuestionDataSet().get(q.get(0)).getQuestionPage().getId(), p2 = db().getQuestionDataSet().get(q.get(2)).getQuestionPage().getId();
		// q2 is sent with forDeletion, q4 with id 0 as the second question of P2, and the form is
		// renamed.
		JSONObject updated = call("PUT", "form?id=" + form.getId(), form(form.getId(), "Renamed", page(p1, "P1", 1, question(q.get(0), "q1", 1, "")
				+ "," + question(q.get(1), "q2", 2, ",'forDeletion':true".replace('\'', '"'))) + "," + page(p2, "P2", 2, question(q.get(2), "q3", 1, "")
				+ "," + question(0, "q4", 2, ""))));
		assertEquals("Renamed", updated.getJSONObject("data").getString("title"));
		JSONObject structure = json(bo.get(DATA + "formquestionstructure?formID=" + form.getId()));
		// orderByField joins page and question positions as three digits each: q1 is 001|001, q3
		// moves to 002|001 and the new q4 is 002|002.
		assertEquals("[q1, q3, q4][001|001, 002|001, 002|002]", column(structure, "title").toString() + column(structure, "orderByField"));
		assertNull(db().getQuestionDataSet().get(q.get(1)));

		// checked mistakes: an insert with an id, an update whose id differs, a blank id
		assertEquals("Insert operation issued with a set ID. Not allowed!", call("POST", "form", form(5, "x", "")).getString("message"));
		assertEquals("Update operation issued with incoerent or inexistent ID. Not allowed!",
				call("PUT", "form?id=" + form.getId(), form(0, "x", "")).getString("message"));
		// A blank id gives a null data object rather than an error.
		assertTrue(json(bo.get(DATA + "form?id=")).getJSONObject("data").isNullObject());

		// a child question comes back once, under its parent, as a GET of the saved form gives it
		JSONObject nested = call("POST", "form", form(0, "Nested", page(0, "P1", 1, question(0, "q1", 1, ",'questions':[" + question(0, "q1a", 1, "") + "]"))));
		assertEquals(1, nested.getJSONObject("data").getJSONArray("questionPages").getJSONObject(0).getJSONArray("questions").size());
	}

	@Test
	public void dependencyRules() throws Exception {
		Form form = newForm("Rules");
		List<Long> q = questionIDs(form);
		// q1 depends on itself (the blank id is skipped); q3 depends on two rules
		JSONObject first = call("POST", "formquestiondependencies?formID=" + form.getId(),
				"{\"question.id\":\"" + q.get(0) + "\",\"type\":\"exclusive\",\"action\":\"show\",\"answerValue\":\"1\",\"dependantQuestions\":\"" + q.get(0) + ",," + q.get(2) + "\"}");
		call("POST", "formquestiondependencies?formID=" + form.getId(), "{\"question.id\":\"" + q.get(1) + "\",\"type\":\"dependent\",\"action\":\"show\",\"dependantQuestions\":\"" + q.get(2) + "\"}");
		String firstID = first.getJSONArray("data").getJSONObject(0).getString("id");
		assertEquals(3, db().getQuestionDepQuestionDataSet().query().equals("questionDependency.question.questionPage.form.id", form.getId().toString()).count());

		JSONObject errors = json(bo.get(DATA + "formruleserrors?formID=" + form.getId()));
		// The form has two problems to report: q1 depends on itself, and q3 is a dependant of two
		// different questions.
		assertEquals(2, errors.getInt("total"));
		assertEquals("A question cannot depend on itself.<br/><br/>The question \"q3\" is already a dependant of other questions: q2.",
				errors.getJSONArray("data").getJSONObject(0).getString("errorDescription"));

		// PUT syncs the dependent set
		call("PUT", "formquestiondependencies?formID=" + form.getId(), "{\"id\":\"" + firstID + "\",\"action\":\"hide\",\"dependantQuestions\":\"" + q.get(1) + "\"}");
		JSONObject list = json(bo.get(DATA + "formquestiondependencies?formID=" + form.getId()));
		assertEquals("[" + q.get(1) + ", " + q.get(2) + "]", column(list, "dependantQuestions").toString());
		assertEquals("[hide, show]", column(list, "action").toString());
		assertTrue(column(json(bo.get(DATA + "questiondependencies")), "id").contains(firstID));
		// Without formID the stage answers with an empty body.
		assertEquals("", bo.get(DATA + "formruleserrors"));

		// two rules of one question, on different answers, may show the same question
		Form twice = newForm("Rules twice");
		List<Long> t = questionIDs(twice);
		for (String answer : new String[] {"1", "2"})
			call("POST", "formquestiondependencies?formID=" + twice.getId(), "{\"question.id\":\"" + t.get(0) + "\",\"type\":\"exclusive\",\"action\":\"show\",\"answerValue\":\""
					+ answer + "\",\"dependantQuestions\":\"" + t.get(2) + "\"}");
		assertEquals(0, json(bo.get(DATA + "formruleserrors?formID=" + twice.getId())).getInt("total"));
	}

	@Test
	public void numbering() throws Exception {
		Form form = newForm("Numbering");
		// Each page is set to Roman numbering with indented questions.
		for (String p : column(json(bo.get(DATA + "formpagesnumbering?formID=" + form.getId())), "id"))
			call("PUT", "formpagesnumbering?formID=" + form.getId(), "{\"id\":\"" + p + "\",\"autoNumber\":true,\"autoNumberIndentQuestions\":true,\"autoNumberType\":\"R\"}");
		List<Long> q = questionIDs(form);
		// Only q2 shows its parent's number.
		call("PUT", "formquestionnumbering?formID=" + form.getId(), "{\"id\":\"" + q.get(1) + "\",\"autoNumberShowParent\":true}");

		// A blank formID gives "false", a real one "true".
		assertEquals("false", bo.get(DATA + "generatestaticnumbers?formID="));
		assertEquals("true", bo.get(DATA + "generatestaticnumbers?formID=" + form.getId()));
		List<String> numbers = new ArrayList<String>();
		for (Long id : q)
			numbers.add(db().getQuestionDataSet().get(id).getQuestionPage().getAutoNumberResult() + "|" + db().getQuestionDataSet().get(id).getAutoNumberResult());
		// Pages are numbered 1. and 2.; questions restart at I. on each page, and q2 adds its
		// page's number: "1. II. ".
		assertEquals("[1. |I. , 1. |1. II. , 2. |I. ]", numbers.toString());

		// Clearing sets every question's stored number back to null.
		assertEquals("true", bo.get(DATA + "clearstaticnumbers?formID=" + form.getId()));
		assertEquals("[null, null, null]", column(json(bo.get(DATA + "formquestionnumbering?formID=" + form.getId())), "autoNumberResult").toString());
	}

	@Test
	public void targets() throws Exception {
		String path = "targets?accountID=" + account.getId();
		// COPY_FROM:null creates the target without copying from another one.
		String first = call("POST", path, "{\"accountProfile.profileClassId\":\"user\",\"description\":\"All students\",\"configDesc\":\"«COPY_FROM:null»\"}")
				.getJSONArray("data").getJSONObject(0).getString("id");
		// Two userGroup filters are stored directly on the first target so the copy has something
		// to copy.
		for (String group : new String[] {"Users", "BackOffice"}) {
			TargetFilter filter = new TargetFilter();
			filter.setTarget(service.getTargetDataSet().get(first));
			filter.setFilterClassId("userGroup");
			filter.setParameterList("[{\"key\":\"groupID\",\"operation\":\"EQUALS\",\"value\":\"" + group + "\"}]");
			service.getTargetFilterDataSet().insert(filter);
		}
		// COPY_FROM with the first target's id copies its 2 filters onto the new target.
		String copy = call("POST", path, "{\"accountProfile.profileClassId\":\"user\",\"description\":\"Copy\",\"configDesc\":\"«COPY_FROM:" + first + "»\"}")
				.getJSONArray("data").getJSONObject(0).getString("id");
		assertEquals(2, db().getTargetFilterDataSet().query().equals("target.id", copy).count());
		JSONObject list = json(bo.get(DATA + path));
		assertEquals("[All students, Copy]", column(list, "description").toString());
		assertEquals("[User, User]", column(list, "profileDescription").toString());
		// The copy's description lists its filters in the order they were stored, each with a bold
		// title and its condition.
		assertEquals("<b>Filter for user group</b><br/>- User group ID equals Users<br/><b>Filter for user group</b><br/>- User group ID equals BackOffice<br/>",
				json(bo.get(DATA + "targetdetails?accountID=" + account.getId() + "&targetID=" + copy)).getJSONArray("data").getJSONObject(0).getString("configDesc"));

		// The TARGET_LIST internal key is what puts the copy in the targetlisttargets list; it is
		// the only one there.
		call("PUT", path, "{\"id\":\"" + copy + "\",\"internalKey\":\"TARGET_LIST:ID=9\"}");
		assertEquals("[" + copy + "]", column(json(bo.get(DATA + "targetlisttargets?accountID=" + account.getId())), "id").toString());
		// Each of the three stages answers with an empty body when accountID is missing.
		assertEquals("", bo.get(DATA + "targets") + bo.get(DATA + "targetdetails") + bo.get(DATA + "targetlisttargets"));
		// a target posted without a configuration description is created too
		call("POST", path, "{\"accountProfile.profileClassId\":\"user\",\"description\":\"Plain\"}");
		assertEquals(1, db().getTargetDataSet().query().equals("description", "Plain").count());
	}

	@Test
	public void filters() throws Exception {
		String path = "filters?targetID=" + target("Filtered").getId();
		// The parameter list is a JSON text inside a JSON string, hence the double escaping; the
		// second condition's "group":2 puts it in another group, drawn below as an "or" separator.
		call("POST", path, "{\"filterClassId\":\"userGroup\",\"parameterList\":\"[{\\\"key\\\":\\\"groupID\\\",\\\"operation\\\":\\\"EQUALS\\\",\\\"value\\\":\\\"Users\\\"},"
				+ "{\\\"key\\\":\\\"groupID\\\",\\\"operation\\\":\\\"EQUALS\\\",\\\"value\\\":\\\"BackOffice\\\",\\\"group\\\":2}]\"}");
		String second = call("POST", path, "{\"filterClassId\":\"userAttributes\",\"parameterList\":\"[]\"}").getJSONArray("data").getJSONObject(0).getString("id");
		// a blank key is skipped
		call("PUT", path, "{\"id\":\"" + second + "\",\"parameterList\":\"[{\\\"key\\\":\\\"email\\\",\\\"operation\\\":\\\"LIKE\\\",\\\"value\\\":\\\"@x.pt\\\"},"
				+ "{\\\"key\\\":\\\"\\\",\\\"operation\\\":\\\"EQUALS\\\",\\\"value\\\":\\\"z\\\"}]\"}");
		JSONObject list = json(bo.get(DATA + path));
		assertEquals("[User group, User attributes]", column(list, "filterDescription").toString());
		assertEquals("[User group ID equals Users<br/><div class=\"orSeparator\"><hr/><span>or</span><hr/></div>User group ID equals BackOffice, User email is like @x.pt]",
				column(list, "configDesc").toString());

		// Sorted through a TreeSet so the check does not depend on the plug-in order.
		assertEquals("[userAttributes, userGroup]", new TreeSet<String>(column(json(bo.get(DATA + "filters?profileID=user")), "id")).toString());
		assertEquals("[email, id, name]", new TreeSet<String>(column(json(bo.get(DATA + "parameterKeys?profileID=user&filterID=userAttributes&accountID="
				+ account.getId())), "key")).toString());
		// Both answer with an empty body, the second because accountID is missing.
		assertEquals("", bo.get(DATA + "filters") + bo.get(DATA + "parameterKeys?profileID=user&filterID=userAttributes"));
	}

	@Test
	public void generators() throws Exception {
		Form form = newForm("Generated");
		Target target = target("Generated");
		Survey survey = survey("Generated", 'Y', form, target);
		String scope = "targetID=" + target.getId() + "&surveyID=" + survey.getId();
		// POST stores the row; listing it needs a generator plug-in, and the project has none
		call("POST", "generators?" + scope, "{\"generatorClassId\":\"byCourse\",\"generatorPurpose\":\"Q\",\"parameterList\":\"[]\",\"titleTemplate\":\"T\"}");
		// singleValue needs the POST above to have stored exactly one generator for this target.
		TargetGenerator generator = db().getTargetGeneratorDataSet().query().equals("target.id", target.getId().toString()).singleValue();
		assertEquals("byCourse|" + survey.getId(), generator.getGeneratorClassId() + "|" + generator.getSurvey().getId());
		assertEquals(0, json(bo.get(DATA + "generators?profileID=user")).getInt("total"));
		assertEquals("[" + generator.getId() + "]", column(json(bo.get(DATA + "mapQuestionGeneratorList?" + scope)), "id").toString());

		List<Long> q = questionIDs(form);
		String body = "{\"surveyGeneratorQuestions.targetGenerator.id\":\"" + generator.getId() + "\"}";
		// Maps q1 and q2 to the generator; q3 stays unmapped.
		for (int i = 0; i < 2; i++)
			call("PUT", "mapQuestionGenerators?surveyID=" + survey.getId() + "&id=" + q.get(i), body);
		JSONObject mapped = json(bo.get(DATA + "mapQuestionGenerators?surveyID=" + survey.getId()));
		// by position: q1, q3, q2
		assertEquals("[" + generator.getId() + ", null, " + generator.getId() + "]", column(mapped, "surveyGeneratorQuestions.targetGenerator.id").toString());
		// a blank generator deletes the mapping
		call("PUT", "mapQuestionGenerators?surveyID=" + survey.getId() + "&id=" + q.get(1), body.replace(generator.getId().toString(), ""));
		assertEquals(1, db().getSurveyGeneratorQuestionDataSet().query().equals("survey.id", survey.getId().toString()).count());
		// Without surveyID or targetID both stages answer with an empty body.
		assertEquals("", bo.get(DATA + "generators") + bo.get(DATA + "mapQuestionGenerators"));
	}

	@Test
	public void referenceLists() throws Exception {
		for (String name : new String[] {"Grades", "Colours"}) {
			Lov lov = new Lov();
			lov.setDescription(name);
			lov.setIsActive('Y');
			lov.setAccount(account);
			service.getLovDataSet().insert(lov);
		}
		assertTrue(column(json(bo.get(DATA + "lovs")), "description").containsAll(List.of("Grades", "Colours")));
		// The country list comes from data the program loads at start.
		assertTrue(column(json(bo.get(DATA + "countries")), "desc").contains("Portugal"));

		Form form = newForm("Lists");
		survey("Course feedback", 'Y', form, null);
		survey("Staff survey", 'N', form, null);
		Client webbo = new Client("webbo");
		// webbo sees both the active and the inactive survey; the TreeSet keeps the check free of
		// order.
		assertEquals("[Course feedback, Staff survey]", new TreeSet<String>(column(json(webbo.get("ajax/ComQuestDataBO/surveys")), "desc")).toString());
		assertEquals("Pending", json(webbo.get("ajax/ComQuestDataBO/surveyStates")).getJSONArray("data").getJSONObject(0).getString("desc"));
		// back-office users only
		Client aluno = new Client("aluno");
		// The body is ignored; the status of the last response tells that a user outside the back
		// office is refused.
		aluno.get("ajax/ComQuestDataBO/surveyStates");
		assertEquals(403, aluno.status);
	}

	@Test
	public void accountFigures() throws Exception {
		Account other = newAccount("web figures");
		Form form = newForm("Figures");
		// Two surveys moved to a new account, one active: total 2, active 1, 50 percent, and no
		// instances.
		for (char active : new char[] {'Y', 'N'}) {
			Survey s = survey("Figures", active, form, null);
			s.setAccount(other);
			service.getSurveyDataSet().update(s);
		}
		JSONObject stats = json(bo.get(DATA + "statsBO?accountID=" + other.getId()));
		assertEquals("2|1|50|0", stats.getString("total") + "|" + stats.getString("active") + "|" + stats.getString("activePercent") + "|" + stats.getString("totalInstances"));
		// no surveys: no division by zero
		assertEquals("0", json(bo.get(DATA + "statsBO?accountID=" + newAccount("web empty").getId())).getString("activePercent"));
	}

	@Test
	public void currentUser() throws Exception {
		// front office: the user's profiles bind once per session, in each account that maps them
		user("webfo", "WebFront", "webfo@x.pt", null);
		new Client("webfo").get("page?stage=FillSurveyEmbeded");
		TreeSet<String> bound = new TreeSet<String>();
		for (ProfileInstance instance : db().getProfileInstanceDataSet().query().equals("userId", "webfo").equals("accountProfile.account.id",
				account.getId().toString()).asList())
			bound.add(instance.getParameterList());
		// One profile instance per mapped profile, each holding its parameter list; this checks
		// the user's id and e-mail were bound.
		assertEquals("[email=webfo@x.pt, id=webfo]", bound.toString());

		// back office: a user in two accounts resolves through its accountID attribute
		Account other = newAccount("web other");
		// webbo2 has rows in both accounts, and its accountID attribute names the new one, so only
		// that account's survey is listed.
		user("webbo2", "AccountAdministrators", null, other.getId().toString());
		accountUser("webbo2", account);
		accountUser("webbo2", other);
		Survey s = survey("Other account", 'Y', newForm("Other"), null);
		s.setAccount(other);
		service.getSurveyDataSet().update(s);
		Client webbo2 = new Client("webbo2"), bo2 = new Client("bo");
		assertEquals("[Other account]", column(json(webbo2.get("ajax/ComQuestDataBO/surveys")), "desc").toString());
		// another user's login on the same cookie starts a fresh session: bo is not shown webbo2's account
		bo2.cookies.putAll(webbo2.cookies);
		assertFalse(column(json(bo2.get("ajax/ComQuestDataBO/surveys")), "desc").contains("Other account"));
	}

	@Test
	public void invalidUser() throws Exception {
		// no account row, and two rows without an accountID attribute: logged out, sent home with the warning
		user("webnone", "AccountAdministrators", null, null);
		user("webtwo", "AccountAdministrators", null, null);
		accountUser("webtwo", account);
		accountUser("webtwo", newAccount("web two"));
		for (String id : new String[] {"webnone", "webtwo"}) {
			// After the redirects the body is the home page with the warning, not JSON.
			String page = new Client(id).get("ajax/ComQuestDataBO/surveys");
			assertTrue(page, page.contains("<h1>Home</h1>") && page.contains("<b>Invalid user</b>")
					&& page.contains("Your user could not be matched to a ComQuest account."));
		}
	}
}
