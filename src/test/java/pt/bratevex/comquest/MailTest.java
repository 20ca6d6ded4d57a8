/*
 * Tests fill-event mailings from start to finish. A service handle is set up once and shared by
 * helpers that build a person-target survey, add mailings and look up instances. The test then
 * submits instances through the anonymous fill page and polls the stored mailing rows until
 * delivery settles. It reads the mail files written to the directory named by the dif.mail.outbox
 * system property. Helpers clear the persistence session before reads, so queries see rows written
 * by the send path rather than cached objects. ReportTest reuses start, db, personSurvey and
 * outbox.
 */
package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.*;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;

/** Event mailings on fill and on instance creation. */
public class MailTest {

	/**
	 * Service handle shared by every helper here and by ReportTest; it stays null until start has
	 * run, so the helpers depend on the class setup running first.
	 */
	static IComQuestService db;

	@BeforeClass
	public static void start() throws Exception {
		// The program is started before the registry is asked for the service implementation.
		TestProgram.start();
		db = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	/** A person-target survey of account 1 over a new list of the given persons ("name:email"), open since yesterday; returns it. */
	static Survey personSurvey(String title, String... persons) throws Exception {
		Account account = db.getAccountDataSet().get("1");
		// Each person string is "name:email"; the test's "Rui:" entry, with nothing after the
		// colon, is the respondent later expected to fail for lack of an address.
		TargetList list = TestProgram.targetList(title, db.getPersonTypeDataSet().get("1"), persons);
		// The target selects persons whose targetList.id equals the new list's id, so only this
		// list's members become respondents; the id is spliced into the JSON filter text.
		Target target = TestProgram.target(account, "person", title, "personAttributes",
				"[{\"key\":\"targetList.id\",\"operation\":\"EQUALS\",\"value\":\"" + list.getId() + "\"}]");
		// The window runs from day(-1) to day(1), so the survey is open when the test submits.
		Survey survey = db.getSurveyDataSet().insert(TestProgram.survey(account, title, TestProgram.form(title, "Comments:Text"), target,
				TestProgram.day(-1), TestProgram.day(1)));
		ComQuestFactory.getSession().clear();
		return survey;
	}

	/**
	 * Inserts a mailing with state 1, bound to the given event, neither digest nor dynamic,
	 * addressed through each respondent's "email" field; filterList, such as validReponseFilter=Y,
	 * decides which instances it applies to.
	 */
	static SurveyMailing mailing(Survey survey, String event, String filterList) throws Exception {
		SurveyMailing m = new SurveyMailing();
		m.setSurvey(survey);
		// The nanoTime suffix makes the subject unique, because outbox matches mails only by
		// subject and the directory may hold mails from other mailings.
		m.setTitle("Thanks for " + survey.getTitle() + " " + System.nanoTime());
		// The ${name} and ${fillSurveyNoAuthenticationURL} placeholders are filled per respondent;
		// the test later checks that the link holds the instance id and its key.
		m.setBody("Dear ${name}, see <a href=\"${fillSurveyNoAuthenticationURL}\">your answers</a>.");
		m.setState(1L);
		m.setBindToEvent(event);
		m.setIsDigest('N');
		m.setIsDynamic('N');
		m.setFilterList(filterList);
		m.setEmailField("email");
		return db.getSurveyMailingDataSet().insert(m);
	}

	static SurveyInstance instanceOf(Survey survey, String person) throws Exception {
		// The survey id and the profile's business name together pick the single instance for that
		// person.
		return db.getSurveyInstanceDataSet().query().equals(SurveyInstance.FK().survey().ID(), survey.getId().toString())
				.equals(SurveyInstance.FK().profileInstance().BUSINESSNAME(), person).singleValue();
	}

	/** The mailing's row for the instance, read afresh. */
	static SurveyMailingInstance mailed(SurveyMailing m, SurveyInstance si) throws Exception {
		// Clearing first matters because the polling loops call this repeatedly while the row is
		// updated elsewhere; a cached entity would keep showing the old state.
		ComQuestFactory.getSession().clear();
		return db.getSurveyMailingInstanceDataSet().query().equals(SurveyMailingInstance.FK().surveyMailing().ID(), m.getId().toString())
				.equals(SurveyMailingInstance.FK().surveyInstance().ID(), si.getId().toString()).singleValue();
	}

	/** The outbox mails with this subject: recipients, then the body text and the attached file names. */
	static List<String> outbox(String subject) throws Exception {
		List<String> mails = new ArrayList<>();
		// listFiles returns null when the path is not a readable directory, and the loop treats
		// that as an empty outbox.
		File[] files = new File(System.getProperty("dif.mail.outbox")).listFiles();
		for (File f : files == null ? new File[0] : files) {
			MimeMessage m;
			try (FileInputStream in = new FileInputStream(f)) {
				// A null Session is enough to parse a stored message from the file stream.
				m = new MimeMessage(null, in);
			}
			if (!subject.equals(m.getSubject()))
				continue;
			String mail = Arrays.toString(m.getAllRecipients());
			if (m.getContent() instanceof Multipart)
				for (int i = 0; i < ((Multipart) m.getContent()).getCount(); i++) {
					BodyPart part = ((Multipart) m.getContent()).getBodyPart(i);
					// Parts with a file name are recorded as "attached <name>", others by their
					// content, so a trailing attachment makes the text end with "attached
					// rules.txt".
					mail += "\n" + (part.getFileName() == null ? part.getContent() : "attached " + part.getFileName());
				}
			else
				mail += "\n" + m.getContent();
			mails.add(mail);
		}
		return mails;
	}

	/** Sends the instance as the fill page does, by its anonymous link. */
	static void send(SurveyInstance si) throws Exception {
		// The security key lets a client with no logged-in user open the instance.
		String key = TestProgram.key(si);
		TestProgram.Client c = new TestProgram.Client(null);
		// The GET opens the fill stage for the instance with the welcome page marked as viewed;
		// the POST then submits the form with the send action.
		c.get("page?stage=FillSurveyEmbeded&welcomeViewed=true&id=" + si.getId() + "&securityKey=" + key);
		c.call("POST", "page?stage=FillSurveyEmbeded", "application/x-www-form-urlencoded",
				"_formsubmitname=survey&_formsubmitstage=FillSurveyEmbeded&welcomeViewed=true&id=" + si.getId()
						+ "&securityKey=" + key + "&submitAction=Send+survey");
	}

	/** On fill: the matching FILL mailing mails the respondent at once, with its attachment (SENT), or FAILED without an
	 * address; the mailing whose filter the instance does not match sends nothing. */
	@Test
	public void fillMailing() throws Exception {
		// Three respondents: Ana with one address, Rui with none, Eva with two separated by a
		// comma and a space.
		Survey survey = personSurvey("Mail fill", "Ana:ana@example.org", "Rui:", "Eva:eva@example.org, eva@example.net");
		// Two FILL mailings with opposite filters: the valid-response one should fire for a sent
		// instance, and the other should create no rows.
		SurveyMailing valid = mailing(survey, "FILL", "validReponseFilter=Y"), invalid = mailing(survey, "FILL", "validReponseFilter=N");
		DocumentRepositoryEntry doc = new DocumentRepositoryEntry();
		doc.setFileName("rules.txt");
		doc.setMimeType("text/plain");
		doc.setBytes("Rules".getBytes());
		SurveyMailingAttach attach = new SurveyMailingAttach();
		attach.setSurveyMailing(valid);
		// The document goes into the repository, and only its id is kept on the attachment row.
		attach.setDocumentId(DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class)
				.addDocument(doc, Entity.APPLICATION, "comquest", true).getId());
		db.getSurveyMailingAttachDataSet().insert(attach);
		// Creates the instances for the target members, which instanceOf then finds by person
		// name.
		ComQuestAPI.generateSurveyInstances(survey.getId());
		SurveyInstance ana = instanceOf(survey, "Ana"), rui = instanceOf(survey, "Rui");
		send(ana);
		send(rui);
		SurveyMailingInstance sent = mailed(valid, ana);
		assertEquals(SurveyStates.FILLED.getId(), db.getSurveyInstanceDataSet().get(ana.getId().toString()).getSurveyState().getId());
		// Delivery completes outside this thread, so the row is re-read up to 100 times, 100 ms
		// apart (about ten seconds), until it reaches state 1, SENT.
		for (int i = 0; i < 100 && sent.getState() != 1L; i++, Thread.sleep(100))
			sent = mailed(valid, ana);
		assertEquals(1L, sent.getState().longValue());
		// Rui has no address, so his row ends in state 2, FAILED, with feedback saying why.
		assertEquals(2L, mailed(valid, rui).getState().longValue());
		assertTrue(mailed(valid, rui).getFeedback().contains("No email available"));
		// The non-matching mailing has no row at all: its filter stops the row from being created,
		// rather than producing a failed row.
		assertEquals(0, db.getSurveyMailingInstanceDataSet().query().equals(SurveyMailingInstance.FK().surveyMailing().ID(), invalid.getId().toString()).count());
		List<String> mails = outbox(valid.getTitle());
		assertEquals(1, mails.size());
		// With a unique subject there is exactly one mail, Ana's; Rui's failed send wrote none.
		assertTrue(mails.get(0), mails.get(0).startsWith("[ana@example.org]\nDear Ana, see <a href=\"http"));
		assertTrue(mails.get(0), mails.get(0).contains("id=" + ana.getId() + "&securityKey=") && mails.get(0).endsWith("attached rules.txt"));
		// the no-authentication link carries the key once
		assertEquals(2, mails.get(0).split("securityKey=").length);
		// addresses as people type them, a comma and a space between, each get the mail
		SurveyInstance eva = instanceOf(survey, "Eva");
		send(eva);
		// Same polling as above, re-reading the row in the loop condition on each pass.
		for (int i = 0; i < 100 && mailed(valid, eva).getState() != 1L; i++)
			Thread.sleep(100);
		// anyMatch is used because the outbox now also holds Ana's mail under the same subject.
		assertTrue(outbox(valid.getTitle()).stream().anyMatch(mail -> mail.startsWith("[eva@example.org, eva@example.net]\n")));
	}
}
