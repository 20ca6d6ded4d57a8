/*
 * Counts the SurveyReport rows linked to the survey record. It uses the service from the IoC
 * registry, with a query filtered on the survey ID. A count of zero yields an empty cell, and a
 * DataSetException prints its stack trace and returns an empty string.
 */
package pt.bratevex.comquest.entities.calcfields;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;

public class SurveyReportCountCalc extends AbstractCalcField implements ICalcField {

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		Survey				survey			= (Survey) record;
		// Resolved on each call; the calc keeps no state between rows.
		IComQuestService	comQuestService	= (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

		Query<SurveyReport> query			= comQuestService.getSurveyReportDataSet().query();
		
		try {
			// The filter compares the foreign key with the survey id in string form.
			query.equals(SurveyReport.FK().survey().ID(), survey.getId().toString());
			long count = query.count();
			// Zero reports show as an empty cell rather than "0".
			if (count == 0)
				return "";
			return Long.toString(query.count());
		} catch (DataSetException e) {
			e.printStackTrace();
			return "";
		}
		
	}
}
