/* Stand-in for the DIF framework, written from the ComQuest callers: list processor that collects every record (subclasses override processRecord). */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

public class CollectorListProcessor implements IListProcessor<Object> {

	private final List<Object> results = new ArrayList<Object>();

	@Override
	public Integer getFetchPageSize() {
		return 500;
	}

	@Override
	public boolean needsToConvertBeansToObjectArray() {
		return false;
	}

	@Override
	public void processAllRecords(List<?> records) throws Exception {
		for (Object record : records)
			processRecord(record);
	}

	@Override
	public void processRecord(Object record) throws Exception {
		results.add(record);
	}

	public List<Object> getResults() {
		return results;
	}
}
