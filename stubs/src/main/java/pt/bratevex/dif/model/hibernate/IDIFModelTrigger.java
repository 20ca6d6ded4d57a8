/* Stand-in for the DIF framework, written from the ComQuest callers: code run after an entity is inserted, updated or deleted. */
package pt.bratevex.dif.model.hibernate;

public interface IDIFModelTrigger<T> {

	void execute(T entity, DMLOperation operation);
}
