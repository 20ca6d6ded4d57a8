package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.*;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/** E1: event mailings on fill and on instance creation. */
public class MailTest {

	static IComQuestService db;

	@BeforeClass
	public static void start() throws Exception {
		TestProgram.start();
		db = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	/** A person-target survey of account 1 over a new list of the given persons ("name:email"); returns it. */
	static Survey personSurvey(String title, String... persons) throws Exception {
		Account account = db.getAccountDataSet().get("1");
		TargetList list = new TargetList();
		list.setAccount(account);
		list.setTitle(title);
		list = db.getTargetListDataSet().insert(list);
		for (String p : persons) {
			TargetListPerson person = new TargetListPerson();
			person.setTargetList(list);
			person.setName(p.split(":")[0]);
			person.setEmail(p.split(":", 2)[1]);
			db.getTargetListPersonDataSet().insert(person);
		}
		Target target = new Target();
		target.setDescription(title);
		target.setAccountProfile(db.getAccountProfileDataSet().query().equals(AccountProfile.FK().account().ID(), "1")
				.equals("profileClassId", "person").singleValue());
		target = db.getTargetDataSet().insert(target);
		TargetFilter filter = new TargetFilter();
		filter.setTarget(target);
		filter.setFilterClassId("personAttributes");
		filter.setParameterList("[{\"key\":\"targetList.id\",\"operation\":\"EQUALS\",\"value\":\"" + list.getId() + "\"}]");
		db.getTargetFilterDataSet().insert(filter);
		Form form = new Form();
		form.setTitle(title);
		form = db.getFormDataSet().insert(form);
		Survey survey = new Survey();
		survey.setAccount(account);
		survey.setForm(form);
		survey.setTarget(target);
		survey.setTitle(title);
		survey.setIsActive('Y');
		survey.setIsArchived('N');
		survey.setSurveyType('S');
		survey.setStartDate(new Date(System.currentTimeMillis() - 86400000L));
		survey.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
		return db.getSurveyDataSet().insert(survey);
	}

	static SurveyMailing mailing(Survey survey, String event, String filterList) throws Exception {
		SurveyMailing m = new SurveyMailing();
		m.setSurvey(survey);
		m.setTitle("Thanks for " + survey.getTitle());
		m.setBody("Dear ${name}, see <a href=\"${fillSurveyNoAuthenticationURL}\">your answers</a>.");
		m.setState(1L);
		m.setBindToEvent(event);
		m.setIsDigest('N');
		m.setIsDynamic('N');
		m.setFilterList(filterList);
		m.setEmailField("email");
		return db.getSurveyMailingDataSet().insert(m);
	}

	@Test
	public void creationMailingStaysPending() throws Exception {
		Survey survey = personSurvey("Mail creation", "Ana:ana@example.org", "Rui:");
		SurveyMailing m = mailing(survey, "INSTANCE_CREATION_ON_EACH", "\u00abNONE\u00bb");
		System.out.println("RESULT " + ComQuestAPI.generateSurveyInstances(survey.getId()).getErrors());
		assertEquals(2, db.getSurveyMailingInstanceDataSet().query().equals(SurveyMailingInstance.FK().surveyMailing().ID(), m.getId().toString())
				.equals("state", "0").count());
	}
}
