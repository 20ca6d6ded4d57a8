/*
 * Loads the logged-in user's profile instances, joined to their account profile and account, and
 * keeps them on the instance and in the session under a key that includes the user ID. From them
 * it builds the list of distinct profile class IDs. Once per user per session, it asks each
 * registered profile that supports auto-binding to bind the user, and reloads the list if any bind
 * succeeded. The context constructor starts loading once per session, marked by a session flag.
 * The membership checks read the loaded list, and refreshProfiles clears both caches and reloads.
 */
package pt.bratevex.dif.dem.annotations.comquest.users;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.dif.codegen.templates.IInjectUserCreator;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.StringUtils;

public class User extends AbstractComQuestUser implements IInjectUserCreator {

	/**
	 * Holds "<userID>:Yes" once auto-binding has run. Because the user ID is part of the value, a
	 * different user in the same session runs it again.
	 */
	private static final String USER_AUTO_BIND_HAS_RUN = "CQUserAutoBindHasRun";
	/**
	 * Prefix only; the full key appends ":" and the user ID.
	 */
	private static final String USER_PROFILES = "CQUserProfiles";
	/**
	 * Distinct profile class IDs, rebuilt on each load; null when not logged in.
	 */
	private List<String>                profileIDs        = null;
	private List<ProfileInstance>       profiles          = null;

	public User() {
	}

	public User(IDIFContext context) {
		super(context);

		
		Boolean init = (Boolean) context.getSession().getAttribute("ComQuestUserInitialized");
		
		// A missing or false flag means profiles have not been loaded yet in this session.
		if(init == null || !init) {
			
			// Load failures are only printed, and the flag is then not set, so the next
			// construction tries again.
			try {
				getProfileInstances();
				context.getSession().addAttribute("ComQuestUserInitialized", true);
			} catch (DefinitionClassNotAnnotated e) {
				e.printStackTrace();
			} catch (DataSetException e) {
				e.printStackTrace();
			}
			
			
		}
	}

	public List<ProfileInstance> getProfileInstances() throws DataSetException, DefinitionClassNotAnnotated {
		if (this.profiles == null) {

			// When not logged in, both lists stay null, so every call checks the login again.
			if (!getContext().getSession().isLogged()) {
				this.profiles = null;
				this.profileIDs = null;
			} else {

				Query<ProfileInstance> query = getDBServiceInstance().getProfileInstanceDataSet().query();
				query.addJoin("accountProfile", JoinType.NORMAL);
				query.addJoin("accountProfile.account", JoinType.NORMAL);

				query.addFilter(new Filter("userId", FilterType.EQUALS, getContext().getSession().getUser().getID()));

				// The session copy is shared across instances and used instead of querying;
				// refreshProfiles empties it to force a query.
				List<ProfileInstance> sessionProfiles = (List<ProfileInstance>) context.getSession().getAttribute(USER_PROFILES + ":" + context.getSession().getUser().getID());

				this.profiles = sessionProfiles;

				if (this.profiles == null) {

					this.profiles = query.asList();
					context.getSession().addAttribute(USER_PROFILES + ":" + context.getSession().getUser().getID(), this.profiles);

				}

				this.profileIDs = new ArrayList<String>();

				for (ProfileInstance instance : this.profiles) {
					if (!this.profileIDs.contains(instance.getAccountProfile().getProfileClassId())) {
						this.profileIDs.add(instance.getAccountProfile().getProfileClassId());
					}
				}

				String sessionKeyValue = context.getSession().getUser().getID() + ":Yes";

				// A missing attribute becomes null and never matches, so binding runs. For user
				// 42, the expected value is "42:Yes".
				if (!sessionKeyValue.equalsIgnoreCase(StringUtils.toStringOrNull(context.getSession().getAttribute(USER_AUTO_BIND_HAS_RUN)))) {

					boolean newBinds = false;

					for (IProfile<?> profile : CQProfilesManager.getInstance().getProfiles()) {

						if (profile.hasAutoBindToUserCapability()) {

							try {

								// A failure in one profile is printed and the remaining profiles
								// are still tried.
								boolean binded = profile.attemptUserBind(getContext().getSession().getUser());

								newBinds = newBinds || binded;

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

					// Reloads only after at least one successful bind, updating both the instance
					// list and the session copy.
					if (newBinds) {

						this.profiles = query.asList();
						this.profileIDs = new ArrayList<String>();

						for (ProfileInstance instance : this.profiles)
							this.profileIDs.add(instance.getAccountProfile().getProfileClassId());

						context.getSession().addAttribute(USER_PROFILES + ":" + context.getSession().getUser().getID(), this.profiles);

					}

					// Set even when nothing was bound, so binding is not tried again for this user
					// in this session.
					context.getSession().addAttribute(USER_AUTO_BIND_HAS_RUN, sessionKeyValue);
				}
			}
		}

		return this.profiles;
	}

	public boolean hasProfile(Long profileID) throws DataSetException, DefinitionClassNotAnnotated {

		List<ProfileInstance> instances = getProfileInstances();
		if (instances == null)
			return false;

		for (ProfileInstance profileInstance : instances) {
			// The profile class ID string is compared with the decimal text of profileID. For
			// example, 7 matches "7".
			if (profileInstance.getAccountProfile().getProfileClassId().equals(String.valueOf(profileID))) {
				return true;
			}
		}

		return false;
	}

	public boolean isThisProfileInstance(Long profileInstanceID) throws DefinitionClassNotAnnotated, DataSetException {
		List<ProfileInstance> instances = getProfileInstances();
		if (instances == null)
			return false;

		for (ProfileInstance profileInstance : instances) {
			if (profileInstance.getId().equals(profileInstanceID)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public User newUser(IDIFContext context) {
		return new User(context);
	}

	public List<ProfileInstance> refreshProfiles(IDIFContext context) throws DataSetException, DefinitionClassNotAnnotated {
		this.profiles = null;

		if (context.getSession().isLogged()) {
			// Empties the session copy so getProfileInstances queries again. This is skipped when
			// not logged in, because no user ID is available for the key.
			context.getSession().addAttribute(USER_PROFILES + ":" + context.getSession().getUser().getID(), null);
		}

		return getProfileInstances();
	}

}
