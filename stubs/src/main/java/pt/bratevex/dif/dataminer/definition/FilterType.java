/* Stand-in for the DIF framework, written from the ComQuest callers: the kind of value a dashboard filter takes. */
package pt.bratevex.dif.dataminer.definition;

public enum FilterType {
	TEXT
}
