/* Stand-in for the DIF framework, written from the ComQuest callers: a calculated column of a grid or combo. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.List;

import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface ICalcField {

	/** The column's text (or HTML) for a record. */
	String getValue(Object record, String calcFieldID) throws ConfigurationException;

	/** Attribute to sort by when the column is sorted, null when it cannot be sorted. */
	String getOrderByField();

	/** Called once with the records of a page before their values are asked for. */
	void prepareData(List<IBeanAttributes> records);
}
