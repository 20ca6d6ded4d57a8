/* Stand-in for the DIF framework, written from the ComQuest callers: the records behind a JSON response. */
package pt.bratevex.dif.presentation.ajax;

import java.util.List;

public class JSONRawData {

	private final List<?> results;
	private final long total;

	public JSONRawData(List<?> results, long total) {
		this.results = results;
		this.total = total;
	}

	public List<?> getResults() {
		return results;
	}

	/** Records matching, before paging. */
	public long getTotal() {
		return total;
	}
}
