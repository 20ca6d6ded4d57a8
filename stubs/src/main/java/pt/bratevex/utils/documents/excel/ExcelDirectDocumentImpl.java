/* Stand-in for the DIF framework, written from the ComQuest callers: reads an .xls or .xlsx file with Apache POI. */
package pt.bratevex.utils.documents.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelDirectDocumentImpl implements IExcelDirectDocument {

	private final Workbook workbook;

	public ExcelDirectDocumentImpl(InputStream in, boolean isXls) {
		try {
			workbook = isXls ? new HSSFWorkbook(in) : new XSSFWorkbook(in);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Cannot read the spreadsheet", e);
		}
	}

	public List<String[]> getData(int sheetIndex, int firstRow, int maxRows, int firstColumn, int maxColumns) {
		Sheet sheet = workbook.getSheetAt(sheetIndex);
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		List<String[]> data = new ArrayList<String[]>();
		int lastRow = Math.min(sheet.getLastRowNum(), firstRow + maxRows - 1);
		for (int r = Math.max(firstRow, 0); r <= lastRow; r++) {
			Row row = sheet.getRow(r);
			// A missing row gives an empty array
			int columns = row == null ? 0 : Math.max(0, Math.min(row.getLastCellNum() - firstColumn, maxColumns));
			String[] values = new String[columns];
			for (int c = 0; c < columns; c++)
				values[c] = formatter.formatCellValue(row.getCell(firstColumn + c), evaluator);
			data.add(values);
		}
		return data;
	}
}
