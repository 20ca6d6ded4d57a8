/*
 * Keeps account integrators and profiles in one static map shared by the whole process, each
 * expiring five minutes after it is stored. The adders and getters build the same
 * "Type:classId:accountId" key and go through two synchronized helpers, so every map access holds
 * the class lock.
 */
package pt.bratevex.comquest.business.api;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.comquest.model.data.AccountIntegrator;
import pt.bratevex.comquest.model.data.AccountProfile;

public class ComQuestModelCache {
	
	private static class CacheItem {
		
			public Long creationDate;
			
			public Object objectInCache;
			
			public CacheItem(Object objectInCache) {
				this.objectInCache = objectInCache;
				this.creationDate = System.currentTimeMillis();
			}
		
	}
	
	private static Map<String, CacheItem> cacheMap = new HashMap<String, CacheItem>();
	
	/**
	 * 300000 milliseconds, which is five minutes.
	 */
	private final static Long EXPIRATION_TIME = 5 * 60 * 1000l;
	
	/**
	 * The class id is read from the integrator itself. Storing again under the same key replaces
	 * the entry and restarts its age.
	 */
	public static void addAccountIntegrator(Long accountID, AccountIntegrator accountIntegrator) {
		addItemToCache(
				"AccountIntegrator:" + accountIntegrator.getIntegratorClassId() + ":" + accountID,
				accountIntegrator
		);
	}
	
	public static void addAccountProfile(Long accountID, AccountProfile accountProfile) {		
		addItemToCache(
				"AccountProfile:" + accountProfile.getProfileClassId() + ":" + accountID,
				accountProfile
		);
	}

	private synchronized static void addItemToCache(String key, Object object) {
		cacheMap.put(key, new CacheItem(object));
	}
	
	public static AccountIntegrator getAccountIntegrator(String integratorClassID, Long accountID) {
		return (AccountIntegrator) getItemInCache(
				"AccountIntegrator:" + integratorClassID + ":" + accountID
		);
	}
	
	public static AccountProfile getAccountProfile(String profileClassID, Long accountID) {
		return (AccountProfile) getItemInCache(
				"AccountProfile:" + profileClassID + ":" + accountID
		);
	}

	private synchronized static Object getItemInCache(String key) {
		CacheItem result = cacheMap.get(key);
		
		if (result == null) {
			return null;
		} else {
			// The comparison is strict, so an item stored at 0 ms is still returned at 300000 ms
			// and counts as expired from 300001 ms.
			if ((System.currentTimeMillis() - result.creationDate) > EXPIRATION_TIME) {
				// The expired entry is overwritten with a null object and a fresh timestamp rather
				// than removed. This nested synchronized call reuses the lock that is already
				// held.
				addItemToCache(key, null);
				return null;
			} else {
				return result.objectInCache;
			}
		}
	}
	
	
	
}
