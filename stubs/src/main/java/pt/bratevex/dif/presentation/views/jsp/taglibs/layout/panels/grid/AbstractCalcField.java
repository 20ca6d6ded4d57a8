/* Stand-in for the DIF framework, written from the ComQuest callers: base of calculated columns; knows whether it draws for an export (plain text). */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.List;

import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractCalcField implements ICalcField {

	@Override
	public abstract String getOrderByField();

	@Override
	public abstract String getValue(Object record, String calcFieldID) throws ConfigurationException;

	/** Nothing to prepare by default. */
	@Override
	public void prepareData(List<IBeanAttributes> records) {
	}

	/** True when the values are drawn for an export (no HTML); the stand-in draws no exports. */
	public boolean isPlainTextMode() {
		return false;
	}
}
