/*
 * Exercises the program's business rules, flows and ComQuestAPI the way a calling program would,
 * against the program started by TestProgram.start. The start method fetches the service, rule
 * group and flow from the IoC registry once. Each test then builds its own form, target, survey
 * and people through the small helpers below. Instances are created through the flow, which also
 * creates their answer rows, revisor links and creation mailings. The fresh method clears the
 * current thread's session between writing data and checking it, so later reads load entities
 * again instead of reusing ones already held. Tests give their titles and uids distinct prefixes
 * (D2, d3ana and so on) so their rows don't mix in the shared account 1.
 */
package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pt.bratevex.comquest.TestProgram.day;
import static pt.bratevex.comquest.TestProgram.targetList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.addons.IAddOn;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.api.addons.survey.SurveyAddOnGenerateReport;
import pt.bratevex.comquest.business.api.objects.BatchExecutionResult;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorCollector;
import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.business.rules.PendingSurvey;
import pt.bratevex.comquest.business.rules.PendingSurveyStatus;
import pt.bratevex.comquest.business.rules.SurveyStateChangeNotifier;
import pt.bratevex.comquest.business.utils.SurveyMailingState;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.*;
import pt.bratevex.dif.controller.impl.DIFContextImpl;
import pt.bratevex.dif.controller.impl.DIFRequestImpl;
import pt.bratevex.dif.controller.impl.DIFSessionImpl;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.sanitycheck.ISanityCheckBusinessReports;
import pt.bratevex.utils.common.IBeanAttributes;

/** The caller API, called as another program does, through the rules and flows managers and ComQuestAPI. */
public class ApiTest {

	/**
	 * Set once by start and shared by the tests; the service hands out the data set of each
	 * entity.
	 */
	private static IComQuestService s;
	private static ComQuestRules rules;
	private static ComQuestFlow flow;
	/**
	 * Account 1 owns the forms, targets and surveys the helpers build; it is also the account of
	 * the person helper's profile.
	 */
	private static Account account;

	@BeforeClass
	public static void start() throws Exception {
		// Runs before the registry lookups below, which resolve against the started program.
		TestProgram.start();
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		s = registry.getImplementation(IComQuestService.class);
		// The rule group and flow are cast to their concrete classes so the tests can call the
		// ComQuest methods directly.
		rules = (ComQuestRules) registry.getImplementation(IRulesManager.class).getRuleGroupInstance(ComQuestRules.class);
		flow = (ComQuestFlow) registry.getImplementation(IFlowManager.class).getFlowInstance(ComQuestFlow.class);
		account = s.getAccountDataSet().get("1");
	}

	/** Forgets the loaded entities, as the next request of a caller would. */
	private static void fresh() {
		ComQuestFactory.getSession().clear();
	}

	/** A form of one page of checked answers: q10 Radio Yes/No (No invalid), q11 CheckList of A, B, C (C invalid, minimum 2), q12 Text. */
	private static Form form(String title) {
		// Each spec reads title:Type:options, with options separated by ||| and each option's
		// validity after ###. So No on q10 and C on q11 count as invalid answers.
		Form f = TestProgram.form(title, "q10:Radio:Yes###true|||No###false", "q11:CheckList:A###true|||B###true|||C###false", "q12:Text");
		// Turns on response validation for each question of the new form. Only q11 gets a minimum
		// of 2 valid responses; the others have their minimum set to null.
		for (Question q : s.getQuestionDataSet().query().equals("questionPage.form.id", f.getId().toString()).asList()) {
			q.setIsValidateResponse('Y');
			q.setMinValidResponses(q.getTitle().equals("q11") ? 2L : null);
			s.getQuestionDataSet().update(q);
		}
		return f;
	}

	private static Target target(String profile, String filterClass, String parameters) {
		// The mailing test reads the description "Api target" back through the survey; null
		// filterClass and parameters are passed as they are.
		return TestProgram.target(account, profile, "Api target", filterClass, parameters);
	}

	private static Survey survey(String title, Form form, Target target, Date start, Date end) {
		return TestProgram.survey(account, title, form, target, start, end);
	}

	/** A survey open from yesterday to in 10 days, created through the flow. */
	private static Survey openSurvey(String title) throws Exception {
		// Uses the user-profile target with no filter class. The flow's result value is the survey
		// as stored, with its id set.
		return flow.createSurvey(survey(title, form(title), target("user", null, null), day(-1), day(10))).getValue();
	}

	/** A user-profile person of account 1 with parameter list id=<uid>. */
	private static ProfileInstance person(String uid) {
		// Inserted straight into the data set, not through the flow. The parameter list id=<uid>
		// is what the pending-survey lookups and the generated user list compare against.
		ProfileInstance pi = new ProfileInstance();
		pi.setAccountProfile(s.getAccountProfileDataSet().get("1"));
		pi.setParameterList("id=" + uid);
		pi.setUserId(uid);
		return s.getProfileInstanceDataSet().insert(pi);
	}

	/** An instance created through the flow (answers, revisors, notices). */
	private static SurveyInstance instance(Survey survey, ProfileInstance pi, SurveyState state, String businessKey) throws Exception {
		SurveyInstance si = new SurveyInstance();
		si.setSurvey(survey);
		si.setProfileInstance(pi);
		si.setSurveyState(state);
		// Starts as not a valid response; the validation test relies on the rules, not this flag,
		// to judge the answers.
		si.setIsValidResponse('N');
		si.setCreationDate(new Date());
		si.setBusinessKey(businessKey);
		// The flow creates the instance's answer rows (one per question), revisor links and
		// creation mailings; its result value is the stored instance.
		return flow.createSurveyInstance(si).getValue();
	}

	private static SurveyInstance reload(SurveyInstance si) {
		// Returns null once the instance has been deleted, as the lifecycle test checks.
		return s.getSurveyInstanceDataSet().get(si.getId().toString());
	}

	private static void answer(SurveyInstance si, String question, String value) {
		// Changes every answer of the instance whose question has the given title. The answer rows
		// must already exist, as the flow creates them; if no title matches, nothing changes.
		for (Answer a : s.getAnswerDataSet().query().equals("surveyInstance.id", si.getId().toString()).asList())
			if (a.getQuestion().getTitle().equals(question)) {
				a.setValue(value);
				s.getAnswerDataSet().update(a);
			}
	}

	private static List<Long> states(Survey survey) {
		List<Long> states = new ArrayList<>();
		// Sorted by id so a test can compare against a fixed list of state ids.
		for (SurveyInstance si : s.getSurveyInstanceDataSet().query().equals("survey.id", survey.getId().toString()).sortBy("id").asList())
			states.add(si.getSurveyState().getId());
		return states;
	}

	@Test
	public void fillability() throws Exception {
		Form form = form("Api D1");
		// The open survey runs from yesterday to in 10 days, ended closed two days ago, and
		// inactive has no dates but is switched off with 'N'.
		Survey open = survey("open", form, null, day(-1), day(10));
		Survey ended = survey("ended", form, null, day(-30), day(-2));
		Survey inactive = survey("inactive", form, null, null, null);
		inactive.setIsActive('N');
		// canFillSurvey is true only for the open survey, and hasSurveyEnded is its opposite for
		// all three; an inactive survey counts as ended even without dates.
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(rules.canFillSurvey(open), rules.canFillSurvey(ended), rules.canFillSurvey(inactive)));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(rules.hasSurveyEnded(open), rules.hasSurveyEnded(ended), rules.hasSurveyEnded(inactive)));
		SurveyInstance si = new SurveyInstance();
		si.setSurvey(open);
		// An instance of an open survey is fillable when REOPENED and not once FILLED.
		si.setSurveyState(SurveyStates.REOPENED);
		assertTrue(rules.canFillSurveyInstance(si));
		si.setSurveyState(SurveyStates.FILLED);
		assertFalse(rules.canFillSurveyInstance(si));
		// A null survey or instance gives false rather than an exception.
		assertFalse(rules.canFillSurvey(null));
		assertFalse(rules.canFillSurveyInstance(null));
	}

	@Test
	public void pendingSurveys() throws Exception {
		Survey survey = openSurvey("Api D2");
		// Clears the session so the instances below are created against the stored survey.
		fresh();
		ProfileInstance ana = person("d2ana"), rui = person("d2rui");
		// Only ana's instance is PENDING. Its business key carries cd_lectivo 201920 and cd_discip
		// 1234, which the filter list below matches.
		SurveyInstance mine = instance(survey, ana, SurveyStates.PENDING, "Gen-cd_lectivo:201920,cd_discip:1234");
		instance(survey, rui, SurveyStates.IN_PROGRESS, "Gen-cd_lectivo:201819,cd_discip:1234");
		// Lookups by account 1 and parameter list find ana's pending instance; the survey counts
		// as mandatory and not as optional.
		assertTrue(rules.hasPendingSurveys(1L, "id=d2ana"));
		assertTrue(rules.hasPendingMandatorySurveys(1L, "id=d2ana"));
		assertFalse(rules.hasPendingOptionalSurveys(1L, "id=d2ana"));
		// The same question asked by the profile instance's id instead of account and parameter
		// list.
		assertTrue(rules.hasPendingSurveys(ana.getId()));
		assertFalse(rules.hasPendingSurveys(1L, "id=d2nobody"));
		assertEquals(mine.getId(), rules.getPendingSurveys(1L, "id=d2ana").getResult().get(0).getId());

		// Each filter is a name=value pair compared with the instance's business key. The last
		// argument is the base used to build fill URLs.
		PendingSurveyStatus status = rules.getPendingSurveyInstances(survey.getId(), "id=d2ana", Arrays.asList("cd_lectivo=201920", "cd_discip=1234"), "https://cq.example").getResult();
		assertEquals(Arrays.asList(1L, 1L), Arrays.asList(status.getTotalInstances(), status.getTotalPendingInstances()));
		assertTrue(status.isPending());
		PendingSurvey pending = status.getSurveysForTheGivenUser().get(0);
		// The fill URL is base + /page?stage=FillSurvey&id=<instance id>. The link without
		// authentication adds a securityKey and welcomeViewed=true.
		assertEquals("https://cq.example/page?stage=FillSurvey&id=" + mine.getId(), pending.getFillURL());
		assertTrue(pending.getFillURLNoAuthentication().matches(".*&id=" + mine.getId() + "&securityKey=.+&welcomeViewed=true"));
		// quotes in a filter are escaped; a blank base URL gives embedded links
		status = rules.getPendingSurveyInstances(survey.getId(), "id=o'neil", Arrays.asList("cd_lectivo=2019'20"), null).getResult();
		// The quoted values match nothing, so the totals are 0 and the list of the user's surveys
		// is null.
		assertEquals(0L, (long) status.getTotalInstances());
		assertTrue(status.isEmbededURL());
		assertNull(status.getSurveysForTheGivenUser());
	}

	@Test
	public void validation() throws Exception {
		Survey survey = openSurvey("Api D3");
		fresh();
		SurveyInstance bad = instance(survey, person("d3ana"), SurveyStates.IN_PROGRESS, null);
		SurveyInstance good = instance(survey, person("d3rui"), SurveyStates.IN_PROGRESS, null);
		// bad answers value 2, the invalid No, on q10, and only A on q11: one valid answer, below
		// the minimum of 2.
		answer(bad, "q10", "2");
		answer(bad, "q11", "A");
		answer(bad, "q12", "x");
		// good answers Yes, and A, B and C on q11. C is invalid, but A and B still meet the
		// minimum of 2.
		answer(good, "q10", "1");
		answer(good, "q11", "A|||B|||C");
		answer(good, "q12", "y");
		// Clears the session so the rules read the answers as stored.
		fresh();
		// Each failing question gives one message, in question order. good gives none, so
		// validateSurveyInstanceAnswers returns true.
		assertEquals(Arrays.asList("q10: answer (No) is not within the list of valid answers (Yes)", "q11: total valid 1 < 2 (minimum)"),
				rules.validateSurveyInstanceAnswersList(reload(bad), null));
		assertTrue(rules.validateSurveyInstanceAnswers(reload(good), null));

		// form rules: a question that depends on itself
		assertTrue(rules.canGenerateSurveyInstances(survey));
		Form form = form("Api D3 rules");
		// a form checked before it has rules is checked again once a rule is added
		assertTrue(rules.validateFormRules(form.getId(), "en").isEmpty());
		// q10 of the second form, found by its form and title; singleValue expects exactly one
		// match.
		Question q10 = s.getQuestionDataSet().query().equals("questionPage.form.id", form.getId().toString()).equals("title", "q10").singleValue();
		// A dependency owned by q10 whose question list names q10 again, which makes the form's
		// rules invalid.
		QuestionDependency dependency = new QuestionDependency();
		dependency.setQuestion(q10);
		dependency.setType("dependent");
		dependency = s.getQuestionDependencyDataSet().insert(dependency);
		QuestionDepQuestion depQuestion = new QuestionDepQuestion();
		depQuestion.setQuestionDependency(dependency);
		depQuestion.setQuestion(q10);
		s.getQuestionDepQuestionDataSet().insert(depQuestion);
		// Clears the session so validateFormRules reads the new dependency rows instead of a
		// result held from the first call.
		fresh();
		// The map's values hold the messages; here there is just the one self-dependency message.
		assertEquals("[A question cannot depend on itself.]", rules.validateFormRules(form.getId(), "en").values().toString());
		// A survey on a form with broken rules may not generate instances.
		assertFalse(rules.canGenerateSurveyInstances(survey("x", form, null, null, null)));
		// A null form id gives an empty result, not an exception.
		assertTrue(rules.validateFormRules(null, "en").isEmpty());
	}

	@Test
	public void copies() throws Exception {
		Survey survey = openSurvey("Api D4");
		fresh();
		Map<Long, Question> map = new HashMap<>();
		// duplicateForm fills the given map with one entry per copied question, three for this
		// form, and returns the new form.
		Form copy = rules.duplicateForm(survey.getForm().getId(), map);
		assertEquals(3, map.size());
		assertEquals(3, s.getQuestionDataSet().query().equals("questionPage.form.id", copy.getId().toString()).count());

		Lov lov = new Lov();
		lov.setDescription("Api colours");
		lov.setAccount(survey.getAccount());
		lov = s.getLovDataSet().insert(lov);
		// Two entries, r and g, so the copied list is expected to hold two as well.
		for (String key : new String[] {"r", "g"}) {
			LovEntry entry = new LovEntry();
			entry.setLov(lov);
			entry.setKey(key);
			entry.setValue(key);
			LovEntry.getDataSetInstance().insert(entry);
		}
		// The copy's description is the original's with " copy" appended.
		Lov lovCopy = rules.duplicateLOV(lov.getId());
		assertEquals("Api colours copy", lovCopy.getDescription());
		assertEquals(2, LovEntry.getDataSetInstance().query().equals("lov.id", lovCopy.getId().toString()).count());

		// A target list with two people, so its copy is expected to hold two people too.
		TargetList list = targetList("Api alumni", s.getPersonTypeDataSet().get("1"), "Ana", "Rui");
		TargetList listCopy = rules.duplicateTargetList(list.getId());
		assertEquals("Api alumni copy", listCopy.getTitle());
		assertEquals(2, s.getTargetListPersonDataSet().query().equals("targetList.id", listCopy.getId().toString()).count());

		// A person target with a single JSON condition on the list's id, so its copy gets one
		// filter row.
		Target target = target("person", "personAttributes", "[{\"key\":\"targetList.id\",\"operation\":\"EQUALS\",\"value\":\"" + list.getId() + "\"}]");
		Target targetCopy = rules.duplicateTarget(target);
		assertEquals(1, s.getTargetFilterDataSet().query().equals("target.id", targetCopy.getId().toString()).count());

		// A report already marked generated, with a generator tied to the target; the copy must
		// reset the mark and get its own generator.
		SurveyReport report = new SurveyReport();
		report.setSurvey(survey);
		report.setTitle("Api report");
		report.setTarget(target);
		report.setHasBeenGenerated('Y');
		report = s.getSurveyReportDataSet().insert(report);
		TargetGenerator generator = new TargetGenerator();
		generator.setTarget(target);
		generator.setSurveyReport(report);
		s.getTargetGeneratorDataSet().insert(generator);
		// The copy is titled with " (copy)", is not marked generated, and points to a target other
		// than the original's.
		SurveyReport reportCopy = rules.copyReport(report, survey, false, true, "en");
		// one new report, with its own copy of the report's generator
		assertEquals(1, s.getSurveyReportDataSet().query().equals("title", "Api report (copy)").count());
		assertEquals(1, s.getTargetGeneratorDataSet().query().equals("surveyReport.id", reportCopy.getId().toString()).count());
		assertEquals("Api report (copy)", reportCopy.getTitle());
		assertEquals('N', (char) reportCopy.getHasBeenGenerated());
		assertFalse(target.getId().equals(reportCopy.getTarget().getId()));

		// an unknown id copies nothing
		assertNull(rules.duplicateForm(-1L, null));
		assertNull(rules.duplicateLOV(-1L));
		assertNull(rules.duplicateTargetList(-1L));
	}

	@Test
	public void lookups() throws Exception {
		Survey survey = openSurvey("Api D5");
		instance(survey, person("d5ana"), SurveyStates.FILLED, null);
		// A back-office user context for user bo, built the way the rules receive one from a
		// request.
		DIFSessionImpl session = new DIFSessionImpl("api", "en");
		session.setUser(DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getUser("bo"));
		DIFContextImpl context = new DIFContextImpl(new DIFRequestImpl(session, null), "api");
		BackOfficeUserComQuest bo = new BackOfficeUserComQuest(context);
		assertEquals("Api D5", rules.getSurveyForUser(survey.getId(), bo, context).getResult().getTitle());
		// Counts the single FILLED instance created above.
		assertEquals(1L, (long) rules.getSurveyInstancesCount(survey.getId()).getResult());
		// The totals are keyed by survey id as a string; answered is 1 for the one FILLED
		// instance.
		assertEquals("1", rules.getTotalsForSurveysBySurveyIDList(survey.getId().toString()).get(survey.getId().toString()).getAttributeAsString("answered"));
		assertEquals("ComQuest", rules.getSurveyAccount(survey.getId()).getResult().getName());
		assertEquals("user", rules.getTargetAccountProfile(survey.getTargetId()).getResult().getProfileClassId());
		// The person profile of account 1 has id 3 in the program's test data.
		assertEquals(3L, (long) rules.getAccountProfile(1L, "person").getId());

		// refusals: an unknown survey, a survey of another account
		try {
			// An unknown id is refused with an exception named SurveyDoesNotExist.
			rules.getSurveyForUser(-1L, bo, context);
			fail();
		}
		catch (Exception e) {
			assertEquals("SurveyDoesNotExist", e.getClass().getSimpleName());
		}
		// A second survey moved to a newly created account, which bo's context may not read.
		Survey other = survey("Api D5 other", survey.getForm(), null, null, null);
		other.setAccount(ComQuestAPI.createAccount("Api D5 account", null, null, null, "PT"));
		other = flow.createSurvey(other).getValue();
		try {
			rules.getSurveyForUser(other.getId(), bo, context);
			fail();
		}
		catch (Exception e) {
			assertEquals("CannotAccessSurvey", e.getClass().getSimpleName());
		}
	}

	@Test
	public void lifecycle() throws Exception {
		Survey survey = openSurvey("Api D6");
		survey.setDescription("updated");
		assertEquals(FlowActionResults.SUCCESS, flow.updateSurvey(survey).getResult());
		// A revisor on the survey makes the flow add one revisor link per new instance, so four
		// instances give four links.
		SurveyRevisor revisor = new SurveyRevisor();
		revisor.setSurvey(survey);
		revisor.setUserId("bo");
		SurveyRevisor.getDataSetInstance().insert(revisor);
		fresh();
		// Four instances: two are moved on below, one stays PENDING, and one is CANCELED.
		SurveyInstance filled = instance(survey, person("d6ana"), SurveyStates.PENDING, null);
		SurveyInstance valid = instance(survey, person("d6rui"), SurveyStates.PENDING, null);
		SurveyInstance pending = instance(survey, person("d6eva"), SurveyStates.PENDING, null);
		instance(survey, person("d6ivo"), SurveyStates.CANCELED, null);
		// Each instance gets one answer row per question, three for this form.
		assertEquals(3, s.getAnswerDataSet().query().equals("surveyInstance.id", filled.getId().toString()).count());
		assertEquals(4, SurveyInstanceRevisor.getDataSetInstance().query().equals("surveyInstance.survey.id", survey.getId().toString()).count());
		// Updated through the flow from a reloaded copy of the stored instance.
		filled = reload(filled);
		filled.setSurveyState(SurveyStates.FILLED);
		flow.updateSurveyInstance(filled);
		valid = reload(valid);
		valid.setSurveyState(SurveyStates.IN_PROGRESS);
		valid.setIsValidResponse('Y');
		flow.updateSurveyInstance(valid);

		List<String> progress = new ArrayList<>();
		// closeSurveyByID reports progress as (current, total): 0/3 first, then one step per
		// instance it closes. The total is three because the CANCELED instance is not counted.
		assertEquals(FlowActionResults.SUCCESS, flow.closeSurveyByID(survey.getId(), (current, total) -> progress.add(current + "/" + total)).getResult());
		assertEquals("[0/3, 1/3, 2/3, 3/3]", progress.toString());
		// Closing also switches the survey to inactive.
		assertEquals('N', (char) s.getSurveyDataSet().get(survey.getId().toString()).getIsActive());
		// the CANCELED instance is left as it was
		assertEquals(Arrays.asList(5L, 5L, 2L, 2L), states(survey));

		// Deleting an instance through the flow also removes its answer rows, checked just below.
		assertTrue(flow.deleteSurveyInstance(pending.getId()).getValue());
		assertNull(reload(pending));
		assertEquals(0, s.getAnswerDataSet().query().equals("surveyInstance.id", pending.getId().toString()).count());
		// closing again, with no notifier, leaves the closed and canceled instances as they are
		assertEquals(FlowActionResults.SUCCESS, flow.closeSurveyByID(survey.getId(), null).getResult());
		// Only the deleted instance's entry is gone; the two closed and the one canceled keep
		// their states.
		assertEquals(Arrays.asList(5L, 5L, 2L), states(survey));
	}

	@Test
	public void mailing() throws Exception {
		Survey survey = openSurvey("Api D7");
		SurveyMailing mailing = new SurveyMailing();
		mailing.setSurvey(survey);
		mailing.setTitle("Api reminder");
		mailing.setState(SurveyMailingState.PENDING.getId());
		mailing.setIsDigest('N');
		mailing.setCreatedBy("bo");
		// Created through the flow, the returned mailing carries its survey and target, whose
		// description is read back.
		mailing = flow.createSurveyMailing(mailing).getValue();
		assertEquals("Api target", mailing.getSurvey().getTarget().getDescription());
		mailing.setTitle("Api reminder 2");
		assertEquals("Api reminder 2", flow.updateSurveyMailing(mailing).getValue().getTitle());

		fresh();
		// Two mailing instances in state 0 and one in state 1. Cancelling moves the two 0s to 3
		// and keeps the 1.
		long[] mailStates = {0, 0, 1};
		for (long state : mailStates) {
			SurveyMailingInstance mi = new SurveyMailingInstance();
			mi.setSurveyMailing(mailing);
			// The uid d7p0 is used for two people, giving two separate profile instances, each
			// with its own survey instance.
			mi.setSurveyInstance(instance(survey, person("d7p" + state), SurveyStates.PENDING, null));
			mi.setState(state);
			s.getSurveyMailingInstanceDataSet().insert(mi);
		}
		// The mailing id is passed as a string; the session is cleared after so the new states are
		// read from storage.
		assertEquals(FlowActionResults.SUCCESS, flow.cancelSurveyMailing(mailing.getId().toString()).getResult());
		fresh();
		assertEquals(SurveyMailingState.CANCELED.getId(), s.getSurveyMailingDataSet().get(mailing.getId().toString()).getState());
		List<Long> states = new ArrayList<>();
		for (SurveyMailingInstance mi : s.getSurveyMailingInstanceDataSet().query().equals("surveyMailing.id", mailing.getId().toString()).sortBy("id").asList())
			states.add(mi.getState());
		// the SENT one is kept
		assertEquals(Arrays.asList(3L, 3L, 1L), states);
	}

	@Test
	public void review() throws Exception {
		Survey survey = openSurvey("Api D8");
		SurveyRevisor revisor = new SurveyRevisor();
		revisor.setSurvey(survey);
		revisor.setUserId("bo");
		SurveyRevisor.getDataSetInstance().insert(revisor);
		fresh();
		// Three PENDING instances, each linked to the survey's revisor by the flow.
		for (String uid : new String[] {"d8ana", "d8rui", "d8eva"})
			instance(survey, person(uid), SurveyStates.PENDING, null);
		List<SurveyInstanceRevisor> links = SurveyInstanceRevisor.getDataSetInstance().query().equals("surveyInstance.survey.id", survey.getId().toString()).sortBy("id").asList();
		// All three links share one review; the count of validated links below finds three under
		// the same review id.
		SurveyRevisorInstance review = links.get(0).getSurveyRevisorInstance();
		// Including a link sets its state to 'A'.
		assertEquals('A', (char) flow.surveyInstanceRevisionInclude(links.get(0)).getValue().getState());
		flow.surveyInstanceRevisionInclude(links.get(1));
		try {
			// A blank justification is refused with a BusinessException, before link 2 is decided.
			flow.surveyInstanceRevisionExclude(links.get(2), " ");
			fail();
		}
		catch (BusinessException e) {
			assertEquals("Tem que fornecer uma justificação para excluir", e.getMessage());
		}
		try {
			// Submitting while any link is undecided fails, and the message ends with the count:
			// link 2 is still open, so 1.
			flow.surveyRevisionSubmitReview(review, "en");
			fail();
		}
		catch (BusinessException e) {
			assertTrue(e.getMessage().endsWith("Not decided yet: 1"));
		}
		// An exclusion with a reason stores the reason as the link's comments.
		assertEquals("duplicate", flow.surveyInstanceRevisionExclude(links.get(2), "duplicate").getValue().getComments());
		// Reloaded so the submit sees all three links decided.
		review = SurveyRevisorInstance.getDataSetInstance().get(review.getId().toString());
		// Submitting moves the review to RV.
		assertEquals("RV", flow.surveyRevisionSubmitReview(review, "en").getValue().getState());
		// a submitted review refuses a change: the condition rule fails the action
		assertEquals(FlowActionResults.FAILED, flow.surveyInstanceRevisionInclude(SurveyInstanceRevisor.getDataSetInstance().get(links.get(2).getId().toString())).getResult());
		// Validating moves the review to V and marks all three links as validated.
		review = flow.surveyRevisionValidateReview(SurveyRevisorInstance.getDataSetInstance().get(review.getId().toString()), "en").getValue();
		assertEquals("V", review.getState());
		fresh();
		assertEquals(3, SurveyInstanceRevisor.getDataSetInstance().query().equals("surveyRevisorInstance.id", review.getId().toString()).equals("validatorValidated", "Y").count());
		// Invalidating with a reason moves the review to RA; a single link can then be invalidated
		// back to 'R'.
		review = flow.surveyRevisionInvalidateReview(SurveyRevisorInstance.getDataSetInstance().get(review.getId().toString()), "redo", "en").getValue();
		assertEquals("RA", review.getState());
		SurveyInstanceRevisor link = flow.surveyInstanceRevisionInvalidate(SurveyInstanceRevisor.getDataSetInstance().get(links.get(1).getId().toString()), "again").getValue();
		assertEquals('R', (char) link.getState());
	}

	@Test
	public void accounts() throws Exception {
		Account account = ComQuestAPI.createAccount("Api Univ X", "Main", "Rua 1", "a@x.pt", "PT");
		// The country code PT is stored as a country entity, read back by its code.
		assertEquals("PT", s.getAccountDataSet().get(account.getId().toString()).getCountry().getCode());
		assertEquals(account.getId(), ComQuestAPI.getAccountByName("Api Univ X").getId());
		// an unknown country code leaves the country null; an unknown name gives null
		assertNull(ComQuestAPI.createAccount("Api Univ Y", null, null, null, "ZZ").getCountry());
		assertNull(ComQuestAPI.getAccountByName("Api none"));
	}

	@Test
	public void generateInstances() throws Exception {
		// Two conditions on groupID in separate groups, Users and BackOffice, so a user in either
		// group is a target.
		String groups = "[{\"key\":\"groupID\",\"operation\":\"EQUALS\",\"value\":\"Users\",\"group\":1},"
				+ "{\"key\":\"groupID\",\"operation\":\"EQUALS\",\"value\":\"BackOffice\",\"group\":2}]";
		Survey survey = survey("Api D10", form("Api D10"), target("user", "userGroup", groups), day(-1), day(10));
		// The instance end date is the survey end plus 5: with the survey ending at day(10), each
		// instance ends at day(15), as checked below.
		survey.setInstanceEndDateExp("surveyEndDate");
		survey.setInstanceEndDateIncExp("fixedNumber:5");
		survey = flow.createSurvey(survey).getValue();
		fresh();
		BatchExecutionResult result = ComQuestAPI.generateSurveyInstances(survey.getId());
		// Four users fall in those two groups, and each gets one instance with no errors.
		assertEquals(4L, (long) result.getProcessCount());
		assertTrue(result.getErrors().isEmpty());
		TreeSet<String> users = new TreeSet<>();
		for (SurveyInstance si : s.getSurveyInstanceDataSet().query().equals("survey.id", survey.getId().toString()).asList()) {
			users.add(si.getProfileInstance().getParameterList());
			assertEquals(ComQuestRules.getInstance().truncDate(day(15)), ComQuestRules.getInstance().truncDate(si.getEndDate()));
		}
		// boro (BackOfficeReadonly) is left out
		assertEquals("[id=alladmin, id=aluno, id=bo, id=boadmin]", users.toString());
		// the survey's target instance lists the same users
		assertEquals(4, ComQuestAPI.getTargetProfile(survey.getTargetId()).getSurveyTargetInstance(survey.getId()).generateList().size());
		// Generation records when it last ran on the survey.
		assertTrue(s.getSurveyDataSet().get(survey.getId().toString()).getAutoRefreshLastRun() != null);
		// a second run creates none twice
		assertEquals(0L, (long) ComQuestAPI.generateSurveyInstances(survey.getId()).getProcessCount());
		assertEquals(4, s.getSurveyInstanceDataSet().query().equals("survey.id", survey.getId().toString()).count());
		// a survey whose form has no questions yet gets its instances too
		Survey empty = flow.createSurvey(survey("Api D10 empty", TestProgram.form("Api D10 empty"), target("user", "userGroup", groups), day(-1), day(10))).getValue();
		fresh();
		result = ComQuestAPI.generateSurveyInstances(empty.getId());
		// The error list is the assert message, so a failure shows why instances were not made.
		assertEquals(result.getErrors().toString(), 4L, (long) result.getProcessCount());
	}

	@Test
	public void targets() throws Exception {
		Target users = target("user", "userGroup", "[{\"key\":\"groupID\",\"operation\":\"EQUALS\",\"value\":\"BackOfficeReadonly\"}]");
		fresh();
		// Only boro is in BackOfficeReadonly, so the total is 1.
		assertEquals(1L, (long) ComQuestAPI.getTargetTotal(users.getId()));
		assertEquals("boro", ComQuestAPI.generateTargetList(users.getId()).get(0).getAttributeAsString("id"));
		assertTrue(ComQuestAPI.getTargetDescription(users.getId(), "en").startsWith("User\n<b>Filter for user group</b>"));

		PersonType student = new PersonType();
		student.setAccount(account);
		student.setDescription("Api student");
		student = s.getPersonTypeDataSet().insert(student);
		// Ana and Rui are of type Api student; Eva is added with person type 1. The two-condition
		// filter therefore keeps two of the list's three people.
		TargetList list = targetList("Api D11 list", student, "Ana", "Rui");
		TargetListPerson eva = new TargetListPerson();
		eva.setTargetList(list);
		eva.setName("Eva");
		eva.setPersonType(s.getPersonTypeDataSet().get("1"));
		s.getTargetListPersonDataSet().insert(eva);
		Target persons = target("person", "personAttributes", "[{\"key\":\"targetList.id\",\"operation\":\"EQUALS\",\"value\":\"" + list.getId()
				+ "\"},{\"key\":\"personType.description\",\"operation\":\"EQUALS\",\"value\":\"Api student\"}]");
		fresh();
		assertEquals(2L, (long) ComQuestAPI.getTargetTotal(persons.getId()));
		// The collector keeps each business object processTargetList passes to it.
		TargetBusinessExecutorCollector<IBeanAttributes> collector = new TargetBusinessExecutorCollector<>();
		ComQuestAPI.processTargetList(persons.getId(), collector);
		TreeSet<String> names = new TreeSet<>();
		for (IBeanAttributes person : collector.getBusinessObjects())
			names.add(person.getAttributeAsString("name"));
		assertEquals("[Ana, Rui]", names.toString());
		assertTrue(ComQuestAPI.getTargetDescription(persons.getId(), "en").contains("equals Api student"));
		// no target, no query
		assertNull(ComQuestAPI.getTargetProfile(null));
		assertNull(ComQuestAPI.getTargetProfile(-1L));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void notifications() throws Exception {
		Form form = form("Api E3");
		Target target = target("user", null, null);
		Survey parent = survey("Api E3 parent", form, target, day(-1), day(10));
		// Type 'C' marks the parent; the child survey uses the same form and target and is linked
		// to the parent.
		parent.setSurveyType('C');
		parent = flow.createSurvey(parent).getValue();
		Survey child = survey("Api E3 child", form, target, day(-1), day(10));
		child.setSurvey(parent);
		child = flow.createSurvey(child).getValue();
		// An active mailing bound to INSTANCE_CREATION_ON_EACH, so creating child instances adds
		// mailing instances in state 0.
		SurveyMailing mailing = new SurveyMailing();
		mailing.setSurvey(child);
		mailing.setTitle("Api new survey");
		mailing.setState(SurveyMailingState.ACTIVE.getId());
		mailing.setIsDigest('N');
		mailing.setFilterList("«NONE»");
		mailing.setCreatedBy("bo");
		mailing.setBindToEvent("INSTANCE_CREATION_ON_EACH");
		mailing = flow.createSurveyMailing(mailing).getValue();
		fresh();
		ProfileInstance ana = person("e3ana"), rui = person("e3rui");
		// ana has a FILLED parent instance and rui a PENDING one; each then gets a PENDING child
		// instance.
		SurveyInstance filledParent = instance(parent, ana, SurveyStates.FILLED, null);
		SurveyInstance pendingParent = instance(parent, rui, SurveyStates.PENDING, null);
		SurveyInstance childInstance = instance(child, ana, SurveyStates.PENDING, null);
		instance(child, rui, SurveyStates.PENDING, null);
		fresh();
		// a pending child reopens a filled parent; a pending parent is left
		assertEquals(SurveyStates.REOPENED.getId(), reload(filledParent).getSurveyState().getId());
		assertEquals(SurveyStates.PENDING.getId(), reload(pendingParent).getSurveyState().getId());
		// each generated child got its creation mailing, waiting to be sent
		assertEquals(2, s.getSurveyMailingInstanceDataSet().query().equals("surveyMailing.id", mailing.getId().toString()).equals("state", "0").count());
		assertEquals(1, s.getSurveyMailingInstanceDataSet().query().equals("surveyInstance.id", childInstance.getId().toString()).count());

		// an instance read in an earlier request and updated to CLOSED sends the CLOSE notice, which an add-on bound to CLOSE hears
		List<SurveyStateChange> notices = new ArrayList<>();
		// Reflection puts an add-on into the notifier's static cache under the child survey id, so
		// the notifier finds it for the child's instances. The add-on records each change it is
		// given.
		Field cache = SurveyStateChangeNotifier.class.getDeclaredField("surveyAddOnsCache");
		cache.setAccessible(true);
		((Map<Long, Map<IAddOn, SurveyAddon>>) cache.get(null)).put(child.getId(), Map.of(new SurveyAddOnGenerateReport() {
			public boolean execute(SurveyInstance surveyInstance, SurveyStateChange change, Map<String, String> parameters) {
				return notices.add(change);
			}
		}, new SurveyAddon()));
		SurveyInstance read = reload(childInstance);
		fresh();
		// Changed from PENDING to CLOSED on the instance read before the session was cleared; the
		// add-on must hear exactly one CLOSE.
		read.setSurveyState(SurveyStates.CLOSED);
		flow.updateSurveyInstance(read);
		assertEquals("[CLOSE]", notices.toString());
	}

	@Test
	public void sanityCheckReportPaths() throws Exception {
		Survey survey = openSurvey("Api A5");
		// Two reports share a path and one has none; the TreeSet below keeps only the distinct
		// paths, and the null path never reaches it.
		for (String path : new String[] {"api/a.jasper", "api/a.jasper", "api/b.jasper", null}) {
			SurveyReport report = new SurveyReport();
			report.setSurvey(survey);
			report.setTitle("Api A5");
			report.setTemplatePath(path);
			s.getSurveyReportDataSet().insert(report);
		}
		// The implementation is picked from the registry's map by its registered name.
		ISanityCheckBusinessReports check = DIFIoCRegistry.getRegistry().getImplementationsMap(ISanityCheckBusinessReports.class).get("ComquestSanityCheckBusinessReports");
		TreeSet<String> paths = new TreeSet<>();
		for (String path : check.getBusinessReportsPaths())
			if (path.startsWith("api/"))
				paths.add(path);
		assertEquals("[api/a.jasper, api/b.jasper]", paths.toString());
	}
}
