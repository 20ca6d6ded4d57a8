/* Stand-in for the DIF framework, written from the ComQuest callers: a data model manager (only bound). */
package pt.bratevex.dif.controller.interfaces;

public interface IModelManager {
}
