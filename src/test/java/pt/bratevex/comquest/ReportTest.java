package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.comquest.model.data.SurveyReportInstance;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;

/** Closing a survey generates its reports set to be generated on close and mails their readers. */
public class ReportTest {

	@BeforeClass
	public static void start() throws Exception {
		MailTest.start();
	}

	static SurveyReport report(Survey survey, boolean withTarget, String formats, char generated) throws Exception {
		SurveyReport r = new SurveyReport();
		r.setSurvey(survey);
		r.setTarget(withTarget ? survey.getTarget() : null);
		r.setTitle((withTarget ? "Reader report " : "Global report ") + System.nanoTime());
		r.setTemplatePath("reports/survey-answers.jrxml");
		r.setWhenToGenerate('C');
		r.setIsActive('Y');
		r.setHasBeenGenerated(generated);
		r.setIsStatic('N');
		r.setIsNotifyUsers(withTarget ? 'Y' : 'N');
		r.setIsAttachFile('Y');
		r.setEmailField("email");
		r.setEmailBody("Dear ${name}, your report: ${linkToMyReportFile} (all: ${linkToMyReportStage})");
		r.setOutputFormat(formats);
		r.setReportFileExp("${reportTitle}-${name}");
		return MailTest.db.getSurveyReportDataSet().insert(r);
	}

	/** The report's instance rows, read afresh. */
	static List<SurveyReportInstance> files(SurveyReport r) throws Exception {
		ComQuestFactory.getSession().clear();
		return MailTest.db.getSurveyReportInstanceDataSet().query().equals(SurveyReportInstance.FK().surveyReport().ID(), r.getId().toString())
				.sortBy("id").asList();
	}

	/** The reader report gives a pdf and an xls per target member, each mailed to the member with its link and file;
	 * the report without a target gives one file per format; a report already generated is left as it is. */
	@Test
	public void closeGeneratesReports() throws Exception {
		Survey survey = MailTest.personSurvey("Report close", "Ana:ana.r@example.org", "Rui:rui.r@example.org");
		ComQuestAPI.generateSurveyInstances(survey.getId());
		SurveyReport readers = report(survey, true, "pdf,xls", 'N'), global = report(survey, false, "pdf,xlsraw", 'N'),
				done = report(survey, false, "pdf", 'Y');
		ComQuestFlow.getInstance().closeSurveyByID(survey.getId(), null);
		for (int i = 0; i < 300 && !(files(readers).size() == 4 && files(readers).stream().allMatch(f -> f.getState() == 2L)
				&& files(global).size() == 2); i++)
			Thread.sleep(100);
		assertEquals('Y', MailTest.db.getSurveyReportDataSet().get(readers.getId()).getHasBeenGenerated().charValue());
		assertEquals('Y', MailTest.db.getSurveyReportDataSet().get(global.getId()).getHasBeenGenerated().charValue());
		assertEquals(0, files(done).size());
		IDocumentRepositoryManager docs = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
		String kinds = "";
		List<SurveyReportInstance> all = files(readers);
		all.addAll(files(global));
		for (SurveyReportInstance f : all) {
			byte[] bytes = docs.getDocument(f.getDocumentId()).getBytes();
			kinds += f.getOutputFormat() + (bytes[0] == '%' && bytes[1] == 'P' ? "=PDF/" : bytes[0] == (byte) 0xD0 ? "=OLE/" : "=?/") + f.getState() + " ";
		}
		// readers' files SENT (2), the other report's GENERATED (0); xlsraw is stored as xls
		assertEquals("pdf=PDF/2 xls=OLE/2 pdf=PDF/2 xls=OLE/2 pdf=PDF/0 xls=OLE/0 ", kinds);
		// the global report's own parameters, not a reader report's (each report thread has its own report)
		assertTrue(new PdfTextExtractor(new PdfReader(docs.getDocument(files(global).get(0).getDocumentId()).getBytes())).getTextFromPage(1).contains("Reader: all"));
		List<String> mails = MailTest.outbox(readers.getTitle());
		assertEquals(4, mails.size());
		for (String mail : mails) {
			String name = mail.startsWith("[ana") ? "Ana" : "Rui";
			assertTrue(mail, mail.contains("Dear " + name + ", your report: <a href=\"http")
					&& mail.contains("stage=RetrieveDocument&docHASH=") && mail.contains("stage=reportslist")
					&& mail.matches("(?s).*attached Readerreport\\d+-" + name + "\\.(pdf|xls)"));
		}
		// the link of a mail downloads its file
		TestProgram.Client browser = new TestProgram.Client(null);
		String file = browser.get(mails.get(0).replaceFirst("(?s).*?href=\"http://[^/]+/(page\\?stage=RetrieveDocument[^\"]*)\".*", "$1").replace("&amp;", "&"));
		assertEquals(200, browser.status);
		assertTrue(file.startsWith("%PDF") || file.length() > 1000);
	}
}
