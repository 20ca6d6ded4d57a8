/* Stand-in for the DIF framework, written from the ComQuest callers: reads the cells of a spreadsheet as text. */
package pt.bratevex.utils.documents.excel;

import java.util.List;

public interface IExcelDirectDocument {

	/** Rows from firstRow (0-based), each with the texts of its cells from firstColumn up to its last cell. */
	List<String[]> getData(int sheet, int firstRow, int maxRows, int firstColumn, int maxColumns);
}
