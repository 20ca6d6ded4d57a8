/*
 * Starts the program and, on first need, its HTTP front, and builds rows for the tests: a form
 * with one page of questions, a target list of account 1, a target with an optional filter, an
 * unsaved survey in its own group, and the encrypted key of an instance's link. Each builder gets
 * the service from the registry through db(), so start must have run before any builder is called.
 * Client drives the HTTP front: http() starts the server once and caches its base URL, and call
 * sends each request with Basic login and the stored cookies, following up to five redirects.
 */
package pt.bratevex.comquest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.*;
import pt.bratevex.dif.controller.http.DIFHttpServer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.startup.DIFStart;

/** Starts the program once per test run as the start class does, on the in-memory database the pom sets; builds the tests' data. */
public class TestProgram {

	/**
	 * Null until http() first runs; once set, later calls return it without starting anything
	 * again.
	 */
	private static String baseURL;

	/**
	 * Both start and http are synchronized on the class, so calls to them from different threads
	 * run one at a time.
	 */
	public static synchronized void start() throws Exception {
		DIFStart.start();
	}

	/** Starts the program and its HTTP front on a free port; returns the base URL. */
	public static synchronized String http() throws Exception {
		if (baseURL == null) {
			start();
			int port;
			// Binding port 0 makes the system pick a free port; the socket is closed at once so
			// the server can bind the same port, which it is given through the dif.http.port
			// property set next.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("dif.http.port", String.valueOf(port));
			DIFHttpServer.start();
			baseURL = "http://127.0.0.1:" + port + "/";
		}
		return baseURL;
	}

	static IComQuestService db() {
		return DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	/** Now, moved by whole days. */
	static Date day(int offset) {
		// The long literal keeps the product in long arithmetic; with two ints, 25 days (25 ×
		// 86400000 = 2160000000) would pass the int limit of 2147483647.
		return new Date(System.currentTimeMillis() + offset * 86400000L);
	}

	/** A form of one page with active, optional, unchecked questions, each "title:type[:typeConfig]". */
	static Form form(String title, String... questions) {
		Form form = new Form();
		form.setTitle(title);
		form = db().getFormDataSet().insert(form);
		QuestionPage page = new QuestionPage();
		page.setForm(form);
		page.setTitle("P1");
		page.setPosition(1L);
		page = db().getQuestionPageDataSet().insert(page);
		for (int i = 0; i < questions.length; i++) {
			// The limit of 3 keeps further colons in the type configuration: "Age:Number:min:0"
			// gives title "Age", type "Number" and config "min:0". A text without a colon has no
			// q[1] and throws.
			String[] q = questions[i].split(":", 3);
			Question question = new Question();
			question.setQuestionPage(page);
			question.setTitle(q[0]);
			question.setType(q[1]);
			question.setTypeConfig(q.length > 2 ? q[2] : null);
			// Positions start at 1 and follow the order of the arguments.
			question.setPosition(i + 1L);
			question.setIsActive('Y');
			question.setIsMandatory('N');
			question.setIsValidateResponse('N');
			db().getQuestionDataSet().insert(question);
		}
		return form;
	}

	/** A list of account 1 with its persons, each "name[:email]", all of the type. */
	static TargetList targetList(String title, PersonType type, String... persons) {
		TargetList list = new TargetList();
		list.setAccount(db().getAccountDataSet().get("1"));
		list.setTitle(title);
		list = db().getTargetListDataSet().insert(list);
		for (String person : persons) {
			TargetListPerson p = new TargetListPerson();
			p.setTargetList(list);
			p.setPersonType(type);
			// The name is the text before the first colon; the limit of 2 below keeps any later
			// colons in the e-mail, so "p1:a:b" gives name "p1" and e-mail "a:b", and "p1" alone
			// gets a null e-mail.
			p.setName(person.split(":")[0]);
			p.setEmail(person.contains(":") ? person.split(":", 2)[1] : null);
			db().getTargetListPersonDataSet().insert(p);
		}
		return list;
	}

	/** A target of the account's profile ("user", "person", "public"), with one filter when filterClass is given. */
	static Target target(Account account, String profile, String description, String filterClass, String parameters) {
		Target target = new Target();
		target.setDescription(description);
		// singleValue needs exactly one AccountProfile of that class for the account, which holds
		// for accounts mapped by the start.
		target.setAccountProfile(db().getAccountProfileDataSet().query().equals(AccountProfile.FK().account().ID(), account.getId().toString())
				.equals("profileClassId", profile).singleValue());
		target = db().getTargetDataSet().insert(target);
		if (filterClass != null) {
			TargetFilter filter = new TargetFilter();
			filter.setTarget(target);
			filter.setFilterClassId(filterClass);
			filter.setParameterList(parameters);
			db().getTargetFilterDataSet().insert(filter);
		}
		return target;
	}

	/** An active, mandatory, simple survey of the account in a group of its own; not stored. */
	static Survey survey(Account account, String title, Form form, Target target, Date start, Date end) {
		SurveyGroup group = new SurveyGroup();
		group.setAccount(account);
		group.setDescription(title);
		Survey survey = new Survey();
		survey.setAccount(account);
		// The group is inserted here, so each call stores a SurveyGroup even though the survey is
		// returned unsaved for the caller to adjust and insert.
		survey.setSurveyGroup(db().getSurveyGroupDataSet().insert(group));
		survey.setForm(form);
		survey.setTarget(target);
		survey.setTitle(title);
		survey.setIsActive('Y');
		survey.setIsMandatory('Y');
		survey.setIsAnonymous('N');
		survey.setIsArchived('N');
		survey.setIsRestricted('N');
		survey.setGroupAsOne('N');
		survey.setIndexForGenerators('N');
		survey.setSurveyType('S');
		survey.setPosition(1L);
		survey.setStartDate(start);
		survey.setEndDate(end);
		return survey;
	}

	/** The key of an instance's e-mailed link, URL-encoded. */
	static String key(SurveyInstance instance) throws Exception {
		// The plain text is ID_CHECK_KEYWORD followed by the instance ID; it is encrypted and then
		// URL-encoded so it can go into a query string.
		return URLEncoder.encode(ComQuestUtils.getEncrypter().encrypt(ComQuestUtils.ID_CHECK_KEYWORD + instance.getId()), "UTF-8");
	}

	/** A browser or script: HTTP Basic login when a user is given, one session cookie, redirects followed. */
	public static class Client {

		/**
		 * Null sends no Authorization header; otherwise the password sent is always "a".
		 */
		private final String user;
		/**
		 * Cookie name mapped to its "name=value" pair; a later Set-Cookie with the same name
		 * replaces the pair, and the insertion order gives the order of the Cookie header.
		 */
		final Map<String, String> cookies = new LinkedHashMap<>();
		/**
		 * Status and Location header of the last response, after any redirects; tests read status
		 * when the body is not enough.
		 */
		public int status;
		public String location;

		public Client(String user) {
			this.user = user;
		}

		public String get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		public String call(String method, String path, String contentType, String body) throws Exception {
			String url = http() + path;
			// At most five requests per call; if the fifth still redirects, the loop ends and an
			// IOException is thrown.
			for (int hop = 0; hop < 5; hop++) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// Redirects are followed by hand so that cookies set on each hop are stored and
				// sent with the next request.
				c.setInstanceFollowRedirects(false);
				c.setRequestMethod(method);
				if (user != null)
					c.setRequestProperty("Authorization", "Basic "
							+ Base64.getEncoder().encodeToString((user + ":a").getBytes(StandardCharsets.UTF_8)));
				if (!cookies.isEmpty())
					c.setRequestProperty("Cookie", String.join("; ", cookies.values()));
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", contentType);
					try (OutputStream out = c.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				status = c.getResponseCode();
				// Field 0 is the status line, so the loop starts at 1 and stops at the first
				// missing field; the stored pair drops attributes after the first ';', such as the
				// path.
				for (int i = 1; c.getHeaderField(i) != null; i++)
					if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)))
						cookies.put(c.getHeaderField(i).split("=")[0], c.getHeaderField(i).split(";")[0]);
				location = c.getHeaderField("Location");
				// Any 3xx with a Location is resolved against the current URL, and the next hop is
				// a GET with no body.
				if (status / 100 == 3 && location != null) {
					url = new URL(new URL(url), location).toString();
					method = "GET";
					body = null;
					continue;
				}
				// For status 400 and up, getInputStream throws, so the error stream is read; when
				// it is null the call returns "".
				InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
				return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			throw new IOException("too many redirects: " + url);
		}
	}
}
