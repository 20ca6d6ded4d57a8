/* Stand-in for the DIF framework, written from the ComQuest callers: marks the application's model configuration bean. */
package pt.bratevex.dif.utils.configurations;

public interface IApplicationModelConfigurations {
}
