/* Stand-in for the DIF framework, written from the ComQuest callers: callback behaviours of a stage. */
package pt.bratevex.dif.dem;

public enum CallbackType {
	SAVE_PARAMETERS
}
