/* Stand-in for the DIF framework, written from the ComQuest callers: takes the packages holding DEM entities. */
package pt.bratevex.dif.dem.config;

public interface IDEMRegistrator {

	/** Scans the package and its sub-packages for provider, application, service and stage classes. */
	void registerMetaModelPackage(String packageName);
}
