/* Stand-in for the DIF framework, written from the ComQuest callers: application metadata handle. */
package pt.bratevex.dif.dem.interfaces;

public interface IApplication {
}
