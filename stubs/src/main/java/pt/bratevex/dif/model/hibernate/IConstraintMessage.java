/* Stand-in for the DIF framework, written from the ComQuest callers: turns database constraint violations into readable messages (resolved from IoC). */
package pt.bratevex.dif.model.hibernate;

public interface IConstraintMessage {
}
