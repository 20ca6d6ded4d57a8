/*
 * Supplies what a business-reports sanity check needs: a document repository list that is always
 * empty, and the distinct template paths of every survey report whose templatePath is set.
 */
package pt.bratevex.comquest.entities.backoffice.sanitycheck;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.sanitycheck.ISanityCheckBusinessReports;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;

public class ComquestSanityCheckBusinessReports implements
		ISanityCheckBusinessReports {

	public List<DocumentRepositoryEntry> getBusinessReportsDocumentRepository() {
		return new ArrayList<DocumentRepositoryEntry>();
	}

	@Override
	public Set<String> getBusinessReportsPaths() {
		IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry
				.getRegistry().getImplementation(IComQuestService.class);
		// A set is used so that reports sharing one template path contribute it only once.
		Set<String> result = new HashSet<String>();
		try {
			
			Query<SurveyReport> query = comQuestService.getSurveyReportDataSet()
					.query();
			query.isNotNull("templatePath");
			for (SurveyReport data : query.asList()) {
				result.add(data.getTemplatePath());
			}
			
		} catch (DataSetException e) {
			// Data-set failures are only printed, so callers get whatever paths were added before
			// the error, possibly none.
			e.printStackTrace();
		}
		return result;
	}
}
