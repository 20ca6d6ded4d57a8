package pt.bratevex.comquest.model;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Entity;

import org.h2.jdbcx.JdbcConnectionPool;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.utils.logging.DIFLogger;

/**
 * Hibernate access to the comquest database (H2 in Oracle mode). The first call builds the session
 * factory: schema and missing Oracle functions, tables from the entities of model.data, seed rows
 * when the database is empty. Each thread gets one session, kept open across commits.
 */
public class ComQuestFactory {

	public static final String SESSION_FACTORY_NAME = "comquest";
	static final String DATA_PACKAGE = "pt.bratevex.comquest.model.data";
	static final String SEED = "/comquest-seed.sql";

	/** The session of each thread (sessions of finished threads are closed, giving their connection back). */
	private static final Map<Thread, Session> SESSIONS = new ConcurrentHashMap<Thread, Session>();
	private static Configuration configuration;
	private static SessionFactory sessionFactory;

	/** The session of the current thread, opened when there is none or it was closed. */
	public static Session getSession() {
		Session session = SESSIONS.get(Thread.currentThread());
		if (session == null || !session.isOpen()) {
			SessionFactory sf = getSessionFactory();
			SESSIONS.entrySet().removeIf(e -> {
				if (e.getKey().isAlive())
					return false;
				if (e.getValue().isOpen())
					e.getValue().close();
				return true;
			});
			session = sf.openSession();
			SESSIONS.put(Thread.currentThread(), session);
		}
		return session;
	}

	/** Begins a transaction unless one is active; returns whether one was already active. */
	public static boolean openTransaction() {
		if (getSession().getTransaction().isActive())
			return true;
		getSession().beginTransaction();
		return false;
	}

	public static Configuration getConfiguration() {
		getSessionFactory();
		return configuration;
	}

	private static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory != null)
			return sessionFactory;
		ComQuestApplicationModelConfiguration db = new ComQuestApplicationModelConfiguration();
		// This connection stays open until the end, so an in-memory database lives on
		try (Connection connection = DriverManager.getConnection(db.getURL(), db.getUser(), db.getPassword());
				Statement st = connection.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS comquest");
			// Oracle functions the SQL of the code calls and H2 lacks
			st.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.MONTHS_BETWEEN FOR '" + ComQuestFactory.class.getName() + ".monthsBetween'");
			st.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.TO_NUMBER FOR '" + ComQuestFactory.class.getName() + ".toNumber'");

			Configuration cfg = new Configuration();
			cfg.setProperty(Environment.DIALECT, H2OracleDialect.class.getName());
			cfg.setProperty(Environment.CONNECTION_PROVIDER, H2PoolConnectionProvider.class.getName());
			cfg.setProperty(Environment.URL, db.getURL());
			cfg.setProperty(Environment.USER, db.getUser());
			cfg.setProperty(Environment.PASS, db.getPassword());
			cfg.setProperty(Environment.DEFAULT_SCHEMA, "comquest");
			// One connection per session, from opening to closing
			cfg.setProperty(Environment.RELEASE_CONNECTIONS, "on_close");
			// No JDBC batching: a StatelessSession insert must reach the database before its next get
			cfg.setProperty(Environment.STATEMENT_BATCH_SIZE, "0");
			for (Class<?> entity : findEntities())
				cfg.addAnnotatedClass(entity);

			// hbm2ddl update, run here so its errors are reported
			SchemaUpdate update = new SchemaUpdate(cfg);
			update.execute(false, true);
			for (Object e : update.getExceptions())
				DIFLogger.getLogger().warn("comquest schema update: " + e);
			SessionFactory sf = cfg.buildSessionFactory();

			long states;
			try (ResultSet rs = st.executeQuery("select count(*) from comquest.survey_state")) {
				rs.next();
				states = rs.getLong(1);
			}
			if (states == 0)
				st.execute("RUNSCRIPT FROM 'classpath:" + SEED + "'");

			configuration = cfg;
			sessionFactory = sf;
			HibernateUtil.registerSessionFactory(SESSION_FACTORY_NAME, sf, ComQuestFactory::getSession);
			return sf;
		}
		catch (Exception e) {
			throw new HibernateException("Cannot open the comquest database " + db.getURL(), e);
		}
	}

	/** The @Entity classes of the model.data package, from a directory or a jar. */
	static List<Class<?>> findEntities() throws Exception {
		List<Class<?>> entities = new ArrayList<Class<?>>();
		String dir = DATA_PACKAGE.replace('.', '/');
		ClassLoader loader = ComQuestFactory.class.getClassLoader();
		for (URL url : Collections.list(loader.getResources(dir))) {
			URI uri = url.toURI();
			FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Collections.<String, Object> emptyMap()) : null;
			List<String> names;
			try (Stream<Path> files = Files.list(jar == null ? Paths.get(uri) : jar.getPath(dir))) {
				names = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".class") && n.indexOf('$') < 0).collect(Collectors.toList());
			}
			finally {
				if (jar != null)
					jar.close();
			}
			for (String name : names) {
				Class<?> c = Class.forName(DATA_PACKAGE + "." + name.substring(0, name.length() - 6), false, loader);
				if (c.isAnnotationPresent(Entity.class) && !entities.contains(c))
					entities.add(c);
			}
		}
		return entities;
	}

	/** Oracle MONTHS_BETWEEN: whole months when the days match or both are month ends, else the rest over 31 days. */
	public static Double monthsBetween(Timestamp a, Timestamp b) {
		if (a == null || b == null)
			return null;
		LocalDateTime x = a.toLocalDateTime(), y = b.toLocalDateTime();
		double months = (x.getYear() - y.getYear()) * 12 + x.getMonthValue() - y.getMonthValue();
		boolean xEnd = x.getDayOfMonth() == x.toLocalDate().lengthOfMonth(), yEnd = y.getDayOfMonth() == y.toLocalDate().lengthOfMonth();
		if (x.getDayOfMonth() == y.getDayOfMonth() || (xEnd && yEnd))
			return months;
		double seconds = (x.getDayOfMonth() - y.getDayOfMonth()) * 86400d + x.toLocalTime().toSecondOfDay() - y.toLocalTime().toSecondOfDay();
		return months + seconds / (31 * 86400d);
	}

	/** Oracle TO_NUMBER of a text. */
	public static BigDecimal toNumber(String value) {
		return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
	}

	/** Oracle 10g dialect; H2 lists its sequences in INFORMATION_SCHEMA, not USER_SEQUENCES. */
	public static class H2OracleDialect extends Oracle10gDialect {

		@Override
		public String getQuerySequencesString() {
			return "select sequence_name from information_schema.sequences";
		}
	}

	/** Connections from an H2 pool (Hibernate's own pool gave a stateless session a new one per statement). */
	public static class H2PoolConnectionProvider implements ConnectionProvider {

		private JdbcConnectionPool pool;

		@Override
		public void configure(Properties props) {
			pool = JdbcConnectionPool.create(props.getProperty(Environment.URL), props.getProperty(Environment.USER), props.getProperty(Environment.PASS, ""));
			pool.setMaxConnections(100);
		}

		@Override
		public Connection getConnection() throws SQLException {
			return pool.getConnection();
		}

		@Override
		public void closeConnection(Connection connection) throws SQLException {
			connection.close();
		}

		@Override
		public void close() {
			pool.dispose();
		}

		@Override
		public boolean supportsAggressiveRelease() {
			return false;
		}
	}
}
