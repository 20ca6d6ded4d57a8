/* Stand-in for the DIF framework, written from the ComQuest callers: registry of model triggers, fired by the data sets after insert/update/delete. */
package pt.bratevex.dif.model.hibernate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DIFModel {

	private static class Registration {
		final Class<?> entityClass;
		final DMLOperation operation;
		final IDIFModelTrigger<Object> trigger;

		@SuppressWarnings("unchecked")
		Registration(Class<?> entityClass, DMLOperation operation, IDIFModelTrigger<?> trigger) {
			this.entityClass = entityClass;
			this.operation = operation;
			this.trigger = (IDIFModelTrigger<Object>) trigger;
		}
	}

	private static final List<Registration> TRIGGERS = new CopyOnWriteArrayList<Registration>();

	/** Runs trigger after each operation (ALL: every one) on an entity of that class. */
	public static <T> void registerTrigger(Class<T> entityClass, DMLOperation operation, IDIFModelTrigger<T> trigger) {
		TRIGGERS.add(new Registration(entityClass, operation, trigger));
	}

	/** Fires the triggers registered for the entity's class and the operation. */
	public static void fireTriggers(Object entity, DMLOperation operation) {
		Object real = HibernateUtil.getOrLazyLoad(entity);
		for (Registration registration : TRIGGERS)
			if (registration.entityClass.isInstance(real) && (registration.operation == DMLOperation.ALL || registration.operation == operation))
				registration.trigger.execute(real, operation);
	}
}
