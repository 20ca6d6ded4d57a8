/* Stand-in for the DIF framework, written from the ComQuest callers: builds an .xls sheet from beans with Apache POI. */
package pt.bratevex.utils.documents.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import pt.bratevex.utils.common.IBeanAttributes;

public class ExcelDocument {

	private final Workbook workbook = new HSSFWorkbook();
	private final Sheet sheet;

	public ExcelDocument(String sheetName) {
		sheet = workbook.createSheet(sheetName);
	}

	/** Adds a header row with the map's keys, then one row per bean with the attributes the map's values name. */
	public void addData(List<? extends IBeanAttributes> rows, Map<String, String> columns) {
		int rowNumber = sheet.getPhysicalNumberOfRows();
		Row header = sheet.createRow(rowNumber++);
		int column = 0;
		for (String title : columns.keySet())
			header.createCell(column++).setCellValue(title);
		for (IBeanAttributes bean : rows) {
			Row row = sheet.createRow(rowNumber++);
			column = 0;
			for (String attribute : columns.values())
				row.createCell(column++).setCellValue(bean.getAttributeAsString(attribute));
		}
	}

	public ByteArrayOutputStream exportAsOutputStream() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out;
	}
}
