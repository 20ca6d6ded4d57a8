/* Stand-in for the DIF framework, written from the ComQuest callers: registers rule group classes (implementations are bound in IoC). */
package pt.bratevex.dif.rules.registration;

public interface IRulesRegistrator {

	void registerRules(ClassesRegistry classesRegistry);
}
