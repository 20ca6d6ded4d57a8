/* Stand-in for the DIF framework, written from the ComQuest callers: registry of the model's session factories, current sessions and lazy-proxy loading. */
package pt.bratevex.dif.model.hibernate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

public class HibernateUtil {

	private static final Map<String, SessionFactory> FACTORIES = new ConcurrentHashMap<String, SessionFactory>();
	private static final Map<String, Supplier<Session>> CURRENT_SESSIONS = new ConcurrentHashMap<String, Supplier<Session>>();

	/** Registers a factory under a name, with the supplier of the thread's current session. */
	public static void registerSessionFactory(String name, SessionFactory sessionFactory, Supplier<Session> currentSession) {
		FACTORIES.put(name, sessionFactory);
		CURRENT_SESSIONS.put(name, currentSession);
	}

	public static SessionFactory getSessionFactory(String name) {
		SessionFactory sessionFactory = FACTORIES.get(name);
		if (sessionFactory == null)
			throw new HibernateException("No session factory registered as \"" + name + "\"");
		return sessionFactory;
	}

	/** The current session of the thread for that factory. */
	public static Session getCurrentSession(String name) {
		Supplier<Session> supplier = CURRENT_SESSIONS.get(name);
		return supplier == null ? getSessionFactory(name).getCurrentSession() : supplier.get();
	}

	/** Ends the thread's current sessions (the end of a request): rolls back what was left open and closes them. */
	public static void closeCurrentSessions() {
		for (String name : CURRENT_SESSIONS.keySet()) {
			Session session = getCurrentSession(name);
			if (session.getTransaction().isActive())
				session.getTransaction().rollback();
			session.close();
		}
	}

	/** The real object behind a Hibernate proxy, loaded now (in the thread's current session when the proxy's is gone). */
	public static Object getOrLazyLoad(Object maybeProxy) {
		if (!(maybeProxy instanceof HibernateProxy))
			return maybeProxy;
		LazyInitializer initializer = ((HibernateProxy) maybeProxy).getHibernateLazyInitializer();
		SessionImplementor session = initializer.getSession();
		if (initializer.isUninitialized() && (session == null || !session.isOpen() || !session.isConnected())) {
			for (Map.Entry<String, SessionFactory> entry : FACTORIES.entrySet())
				if (entry.getValue().getClassMetadata(initializer.getEntityName()) != null)
					return getOrLazyLoad(getCurrentSession(entry.getKey()).get(initializer.getEntityName(), initializer.getIdentifier()));
		}
		return initializer.getImplementation();
	}

	public static <T> T getOrLazyLoad(Object maybeProxy, Class<T> type) {
		return type.cast(getOrLazyLoad(maybeProxy));
	}
}
