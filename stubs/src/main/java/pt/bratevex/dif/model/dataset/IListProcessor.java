/* Stand-in for the DIF framework, written from the ComQuest callers: receives the rows of Query.processList page by page. */
package pt.bratevex.dif.model.dataset;

import java.util.List;

public interface IListProcessor<T> {

	/** Rows per page. */
	Integer getFetchPageSize();

	boolean needsToConvertBeansToObjectArray();

	void processAllRecords(List<?> records) throws Exception;

	void processRecord(Object record) throws Exception;
}
