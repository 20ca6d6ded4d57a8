/* Stand-in for the DIF framework, written from the ComQuest callers: registers flow classes (implementations are bound in IoC). */
package pt.bratevex.dif.rules.registration;

public interface IFlowRegistrator {

	void registerFlow(ClassesRegistry classesRegistry);
}
