/* Stand-in for the DIF framework, written from the ComQuest callers: kinds of DEM entities. */
package pt.bratevex.dif.dem;

public enum Entity {
	PROVIDER, APPLICATION, SERVICE, STAGE
}
