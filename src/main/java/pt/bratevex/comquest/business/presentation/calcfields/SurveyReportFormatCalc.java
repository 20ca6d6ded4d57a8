/*
 * Renders a grid cell that lists the output formats stored in one record attribute as a
 * comma-separated string. Each non-blank format becomes an icon image followed by its upper-case
 * name, and the entries are joined with " | " inside a span. The same attribute path is also
 * returned as the sort field.
 */
package pt.bratevex.comquest.business.presentation.calcfields;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class SurveyReportFormatCalc extends AbstractCalcField {

	private String fieldPath;

	public SurveyReportFormatCalc(String fieldPath) {
		this.fieldPath = fieldPath;
	}

	@Override
	public String getOrderByField() {
		return this.fieldPath;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		IBeanAttributes bean = (IBeanAttributes) record;

		List<String> buffer = new ArrayList<String>();

		// A null attribute becomes an empty string, which splits into one blank element and so
		// yields an empty span.
		String[] formats = StringUtils.nvl(bean.getAttributeAsString(this.fieldPath), "").split(",");

		for (String outputFormat : formats) {

			if (StringUtils.isNotBlank(outputFormat)) {
				// For example "xlsraw" uses img/icon_xls.png but keeps the label XLSRAW.
				buffer.add("<img src=\"img/icon_" + outputFormat.toLowerCase().replace("xlsraw", "xls") + ".png\"/>&nbsp;"
						+ outputFormat.toUpperCase());
			}
		}

		return "<span class=\"valign\">" + CollectionUtils.listToSeparatedString(buffer, " | ") + "</span>";
	}
}
