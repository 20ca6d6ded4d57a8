/* Stand-in for the DIF framework, written from the ComQuest callers: starts the program (IoC, entities, users, the application's @Init) and serves HTTP. */
package pt.bratevex.dif.startup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pt.bratevex.dif.controller.http.DIFHttpServer;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.impl.IdentityManagerImpl;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.annotations.security.User;
import pt.bratevex.dif.dem.annotations.security.Users;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.config.IEntityRegistration;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.impl.DEMEntityImpl;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class DIFStart {

	private static boolean started;

	/** Everything but HTTP: modules, entity registration, users, the applications' @Init methods. */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();

		DEMManagerImpl dem = (DEMManagerImpl) registry.getImplementation(IDEMManager.class);
		// the framework's own stages (home)
		dem.registerMetaModelPackage("pt.bratevex.dif.presentation.entities");
		for (IEntityRegistration registration : registry.getImplementations(IEntityRegistration.class))
			registration.registerEntitys(dem);

		IdentityManagerImpl identity = (IdentityManagerImpl) registry.getImplementation(IIdentityManager.class);
		for (DEMEntityImpl app : dem.getAll(Entity.APPLICATION))
			createUsers(app.getEntityClass(), identity);

		for (DEMEntityImpl app : dem.getAll(Entity.APPLICATION))
			runInit(app.getEntityClass(), registry);
		started = true;
		DIFLogger.getLogger().info("DIF started: " + dem.getAll(Entity.STAGE).size() + " stages");
	}

	private static void createUsers(Class<?> app, IdentityManagerImpl identity) {
		Users users = app.getAnnotation(Users.class);
		if (users != null)
			for (User u : users.value()) {
				DIFUserImpl user = new DIFUserImpl(u.userName(), u.fullName(), u.profile());
				// the profile is also a group of the user
				user.getGroupIDs().add(u.profile());
				for (String g : u.groups().split(","))
					if (!g.trim().isEmpty())
						user.getGroupIDs().add(g.trim());
				for (String pair : u.attributes().split(",")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2)
						user.setAttribute(kv[0].trim(), kv[1].trim());
				}
				identity.addUser(user, u.password());
			}
	}

	private static void runInit(Class<?> app, DIFIoCRegistry registry) throws Exception {
		Object instance = null;
		for (Method m : app.getMethods())
			if (m.isAnnotationPresent(Init.class)) {
				if (instance == null) {
					instance = app.getDeclaredConstructor().newInstance();
					registry.injectMembers(instance);
				}
				try {
					m.invoke(instance);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
	}

	/** Starts, then serves HTTP until the process is stopped. */
	public static void main(String[] args) throws Exception {
		start();
		DIFHttpServer.start().getServer().await();
	}
}
