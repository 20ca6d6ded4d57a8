/*
 * Checks what the program's start leaves behind: each account is mapped to the person, public and
 * user profiles, a repeated init adds no duplicate mappings, and the profiles manager holds the
 * profile, filter and list-of-values plug-ins. The class-level start runs TestProgram.start once,
 * then looks up the service from the registry and keeps it in a static field that both tests and
 * profilesOf read.
 */
package pt.bratevex.comquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.entities.ComQuestApplication;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/** The start maps every profile to every account once and registers the plug-ins. */
public class StartTest {

	/**
	 * Set by start before any test runs; profilesOf and the tests read it and fail with a null
	 * pointer if start has not run.
	 */
	private static IComQuestService service;

	@BeforeClass
	public static void start() throws Exception {
		TestProgram.start();
		service = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	/**
	 * Collects the profile class IDs of the account's AccountProfile rows into a sorted set, so
	 * the toString comparison does not depend on query order; duplicate rows collapse here, which
	 * is why the test also counts rows.
	 */
	private static TreeSet<String> profilesOf(Long accountID) {
		TreeSet<String> ids = new TreeSet<>();
		for (AccountProfile profile : service.getAccountProfileDataSet().query()
				.equals(AccountProfile.FK().account().ID(), accountID.toString()).asList())
			ids.add(profile.getProfileClassId());
		return ids;
	}

	@Test
	public void profilesPerAccount() throws Exception {
		assertEquals("[person, public, user]", profilesOf(1L).toString());

		// An account without profiles gets all three on the next init; account 1 gets none twice.
		Account account = new Account();
		account.setName("second");
		account.setDescription("second account");
		// Country "169" must exist in the data the start loads, since an account is stored with
		// its country.
		account.setCountry(service.getCountryDataSet().get("169"));
		account = service.getAccountDataSet().insert(account);
		// Two inits in a row: the first must give the new account its three profiles, and the
		// second must add nothing, which the count for account 1 also checks.
		new ComQuestApplication().init();
		new ComQuestApplication().init();
		assertEquals("[person, public, user]", profilesOf(account.getId()).toString());
		// A row count, not a set, so a duplicated mapping for account 1 would show as more than 3.
		assertEquals(3, service.getAccountProfileDataSet().query()
				.equals(AccountProfile.FK().account().ID(), "1").count());
	}

	@Test
	public void pluginsRegistered() throws Exception {
		CQProfilesManager manager = CQProfilesManager.getInstance();
		List<String> profiles = new ArrayList<>();
		for (IProfile<?> profile : manager.getProfiles())
			profiles.add(profile.getID());
		assertEquals("[person, public, user]", new TreeSet<>(profiles).toString());

		List<String> filters = new ArrayList<>();
		for (IProfileFilter filter : manager.getProfileFilters("user"))
			filters.add(filter.getID());
		assertEquals("[userAttributes, userGroup]", new TreeSet<>(filters).toString());
		// Only the first filter of "person" is checked; get(0) throws if the profile has no
		// filters.
		assertEquals("personAttributes", manager.getProfileFilters("person").get(0).getID());
		// The first argument of assertNotNull is the failure message, so a failure names the
		// missing list.
		for (String lov : new String[] {"yesno", "sex", "satisfaction", "grade"})
			assertNotNull(lov, manager.getLOV(lov));
	}
}
