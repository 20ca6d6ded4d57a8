/* Stand-in for the DIF framework, written from the ComQuest callers: how a dashboard indicator's series is drawn. */
package pt.bratevex.dif.dataminer.definition;

public enum ChartType {
	PIE, AREA
}
