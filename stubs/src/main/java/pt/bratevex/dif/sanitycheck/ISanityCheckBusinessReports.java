/* Stand-in for the DIF framework, written from the ComQuest callers: the application's report templates for the sanity check. */
package pt.bratevex.dif.sanitycheck;

import java.util.Set;

public interface ISanityCheckBusinessReports {

	/** Paths of the report templates to verify. */
	Set<String> getBusinessReportsPaths();
}
