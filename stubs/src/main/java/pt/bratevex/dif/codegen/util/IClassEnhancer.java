/* Stand-in for the DIF framework, written from the ComQuest callers: the generator enhancing an entity class. */
package pt.bratevex.dif.codegen.util;

public interface IClassEnhancer {
}
