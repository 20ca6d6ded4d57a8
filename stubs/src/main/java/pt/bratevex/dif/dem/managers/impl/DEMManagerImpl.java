/* Stand-in for the DIF framework, written from the ComQuest callers: the provider > application > service > stage tree, built by scanning packages. */
package pt.bratevex.dif.dem.managers.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.entities.ProviderDefinition;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.config.IDEMRegistrator;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.utils.inspection.PackageScanner;

public class DEMManagerImpl implements IDEMManager, IDEMRegistrator {

	/** Entities by type, keyed by lower-cased ID. */
	private final Map<Entity, Map<String, DEMEntityImpl>> entities = new ConcurrentHashMap<Entity, Map<String, DEMEntityImpl>>();

	public DEMManagerImpl() {
		for (Entity e : Entity.values())
			entities.put(e, new ConcurrentHashMap<String, DEMEntityImpl>());
	}

	@Override
	public void registerMetaModelPackage(String packageName) {
		List<Class<?>> classes = PackageScanner.getClasses(packageName, Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader() : DEMManagerImpl.class.getClassLoader());
		for (Class<?> c : classes) {
			ProviderDefinition p = c.getAnnotation(ProviderDefinition.class);
			if (p != null)
				add(new DEMEntityImpl(Entity.PROVIDER, p.id(), p.name(), null, c));
			ApplicationDefinition a = c.getAnnotation(ApplicationDefinition.class);
			if (a != null)
				add(new DEMEntityImpl(Entity.APPLICATION, a.id(), a.name(), a.provider(), c));
			ServiceDefinition s = c.getAnnotation(ServiceDefinition.class);
			if (s != null)
				add(new DEMEntityImpl(Entity.SERVICE, s.id().isEmpty() ? c.getSimpleName() : s.id(), s.name(), s.application(), c));
			StageDefinition st = c.getAnnotation(StageDefinition.class);
			if (st != null)
				add(new DEMEntityImpl(Entity.STAGE, st.id().isEmpty() ? c.getSimpleName() : st.id(), st.name(), st.service(), c));
		}
		// every child must point to a registered parent
		check(Entity.APPLICATION, Entity.PROVIDER);
		check(Entity.SERVICE, Entity.APPLICATION);
		check(Entity.STAGE, Entity.SERVICE);
	}

	private void add(DEMEntityImpl entity) {
		entities.get(entity.getType()).put(entity.getID().toLowerCase(), entity);
	}

	private void check(Entity child, Entity parent) {
		for (DEMEntityImpl e : entities.get(child).values())
			if (get(parent, e.getParentID()) == null)
				UsageIssuesManagerImpl.getInstance().addIssue(IssueType.WARN, IssueScope.STARTUP, e.getEntityClass().getName(),
						e + " names an unknown " + parent + " " + e.getParentID(), null);
	}

	/** The entity of that type and ID (case-insensitive), or null. */
	public DEMEntityImpl get(Entity type, String id) {
		return id == null ? null : entities.get(type).get(id.toLowerCase());
	}

	public List<DEMEntityImpl> getAll(Entity type) {
		return new ArrayList<DEMEntityImpl>(entities.get(type).values());
	}

	@Override
	public IStage getStage(String stageID) {
		return get(Entity.STAGE, stageID);
	}

	@Override
	public IApplication getApplication(String applicationID) {
		return get(Entity.APPLICATION, applicationID);
	}
}
