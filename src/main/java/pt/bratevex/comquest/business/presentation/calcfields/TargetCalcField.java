/*
 * Grid calculated field that reads a target ID from a named record attribute and shows the
 * description of the matching target from the service's target data set. The service is resolved
 * from the IoC registry once, when the field is built. getOrderByField returns null, so no column
 * is offered for ordering.
 */
package pt.bratevex.comquest.business.presentation.calcfields;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

/**
 * Shows the description of the target referenced by the record.
 *
 */
public class TargetCalcField extends AbstractCalcField {

	IComQuestService			comQuestService;
	private String				targetIDFieldName;

	public TargetCalcField(String targetIDFieldName) {
		this.targetIDFieldName = targetIDFieldName;
		comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(
						IComQuestService.class);
	}

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		IBeanAttributes bean = (IBeanAttributes) record;
		String targetID = bean.getAttributeAsString(this.targetIDFieldName);
		StringBuffer buffer = new StringBuffer();

		try {
			// A blank ID or an unknown target leaves the cell empty.
			if (StringUtils.isNotBlank(targetID)) {
				Target target = comQuestService.getTargetDataSet().get(targetID);
				if (target != null) {
					buffer.append(target.getDescription());
				}
			}
		} catch (Exception e) {
			// Any lookup failure is printed and also yields an empty cell for that row.
			e.printStackTrace();
		}

		return buffer.toString();
	}
}
