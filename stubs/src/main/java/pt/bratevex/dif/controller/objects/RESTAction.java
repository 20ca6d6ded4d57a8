/* Stand-in for the DIF framework, written from the ComQuest callers: HTTP verb of a REST request. */
package pt.bratevex.dif.controller.objects;

public enum RESTAction {
	GET, POST, PUT, DELETE
}
