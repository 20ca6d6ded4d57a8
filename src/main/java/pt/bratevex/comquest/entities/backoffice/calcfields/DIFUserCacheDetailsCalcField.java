/*
 * Fills a grid cell with one detail of the identity-manager user referenced by a record, keeping
 * users in the session so each one is fetched at most once per session. Two session maps are kept:
 * getUser builds a per-user cache as rows ask for users, and getCachedAllUsers builds a map of
 * every user on its first call. updateUserInCache writes a changed user into whichever of the two
 * maps already exists. getValue reads the user key from the record, then either maps the profile
 * to a short code or reads any bean property of the user.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;

public class DIFUserCacheDetailsCalcField extends AbstractCalcField {
	
	/**
	 * Session attribute keys, shared by the static methods and the instances, so every instance in
	 * one session sees the same maps.
	 */
	private static final String ALL_USERS_CACHE_FOR_CALCFIELD = "AllUsersCacheForCalcField";
	
	private static final String USERS_CACHE_FOR_CALCFIELD = "UsersCacheForCalcField";
	
	/**
	 * The first call loads every user from IIdentityManager into a map keyed by user ID and stores
	 * it in the session. Later calls return that same map, which changes only through
	 * updateUserInCache.
	 */
	public static Map<String, IDIFUser> getCachedAllUsers(IDIFSession session) throws IdentityManagerException {
		
		Map<String, IDIFUser> cachedAllUsers = (Map<String, IDIFUser>) session.getAttribute(ALL_USERS_CACHE_FOR_CALCFIELD);
		
		if ( cachedAllUsers == null ) {
			
			cachedAllUsers = new HashMap<String, IDIFUser>();
			
			for ( IDIFUser user : ((IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class)).getAllUsers()) {
				cachedAllUsers.put(user.getID(), user);
			}
			
			session.addAttribute(ALL_USERS_CACHE_FOR_CALCFIELD, cachedAllUsers);
			
		}
		
		return cachedAllUsers;
				
		
	}
	
	/**
	 * Neither cache is created here, so nothing happens if neither exists yet. Both maps are keyed
	 * by user.getID(), while getUser keys its map by the record's field value, so the per-user
	 * entry is replaced only when those two values match.
	 */
	public static void updateUserInCache(IDIFSession session, IDIFUser user) {
		
		Map<String, IDIFUser> cachedUsers = (Map<String, IDIFUser>) session.getAttribute(USERS_CACHE_FOR_CALCFIELD);
		
		if ( cachedUsers != null ) {
			cachedUsers.put(user.getID(), user);
		}
		
		cachedUsers = (Map<String, IDIFUser>) session.getAttribute(ALL_USERS_CACHE_FOR_CALCFIELD);
		
		if ( cachedUsers != null ) {
			cachedUsers.put(user.getID(), user);
		}
		
	}
	
	private IDIFSession session;
	private String desiredUserAttribute;
	private String userIDField;

	public DIFUserCacheDetailsCalcField(IDIFSession session, String desiredUserAttribute) {
		// The record's "username" field is the default key for looking up the user.
		this(session, "username", desiredUserAttribute);
	}
	
	public DIFUserCacheDetailsCalcField(IDIFSession session, String userIDField, String desiredUserAttribute) {
		this.session = session;
		this.userIDField = userIDField;
		this.desiredUserAttribute = desiredUserAttribute;
	}
	@Override
	public String getOrderByField() {
		
		return null;
		
	}
	
	/**
	 * The map is created and stored in the session before the first lookup. A user the identity
	 * manager does not find is not cached, so that user is queried again on every row.
	 */
	private IDIFUser getUser(String username) throws IdentityManagerException {
		
		Map<String, IDIFUser> cachedUsers = (Map<String, IDIFUser>) session.getAttribute(USERS_CACHE_FOR_CALCFIELD);
		IDIFUser userInCache = null;
		
		if ( cachedUsers == null ) {
			
			cachedUsers = new HashMap<String, IDIFUser>();
			session.addAttribute(USERS_CACHE_FOR_CALCFIELD, cachedUsers);
			
		}
		
		userInCache = cachedUsers.get(username);
		
		if ( userInCache == null ) {

			userInCache = ((IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class)).getUser(username);		
			if ( userInCache != null ) cachedUsers.put(username, userInCache);
			
		}
		
		return userInCache;
		
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		IBeanAttributes bean = (IBeanAttributes) record;
		
		try {
			
			IDIFUser user = getUser(bean.getAttributeAsString(userIDField));
			
			if ( user == null ) return null;
			
			// Any casing of "profile" selects the code mapping. AccountAdministrators gives "a",
			// BackOffice gives "bo", and anything else gives "ro", including a null profile ID,
			// because equalsIgnoreCase(null) is false.
			if ( "profile".equalsIgnoreCase(desiredUserAttribute) ) {
				
				if ( "AccountAdministrators".equalsIgnoreCase(user.getProfileID()) ) {
					
					return "a";
					
				} else if ( "BackOffice".equalsIgnoreCase(user.getProfileID()) ) {
					
					return "bo";
					
				} else {
					
					return "ro";
					
				}
				
			} else {
			
				// The name is resolved by BeanUtils as a bean property, so "name" calls getName().
				// An unknown property throws and is handled below.
				return BeanUtils.getProperty(user, desiredUserAttribute);
				
			}
			
		} catch (Exception e) {
			
			// Any failure is printed and the cell value becomes null.
			e.printStackTrace();
			
		}
		
		return null;
		
	}

}
