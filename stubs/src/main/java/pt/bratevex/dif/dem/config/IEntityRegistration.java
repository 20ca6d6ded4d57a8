/* Stand-in for the DIF framework, written from the ComQuest callers: registers an application's entities. */
package pt.bratevex.dif.dem.config;

public interface IEntityRegistration {

	void registerEntitys(IDEMRegistrator registrator);
}
