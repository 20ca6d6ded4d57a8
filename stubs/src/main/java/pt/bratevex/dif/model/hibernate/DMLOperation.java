/* Stand-in for the DIF framework, written from the ComQuest callers: the change a model trigger reacts to. */
package pt.bratevex.dif.model.hibernate;

public enum DMLOperation {
	INSERT, UPDATE, DELETE, ALL
}
