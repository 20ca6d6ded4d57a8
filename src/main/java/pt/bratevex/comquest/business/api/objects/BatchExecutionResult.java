/*
 * Holds the outcome of a finished batch: how many items were processed, the errors keyed by item
 * and whether more errors happened than were kept.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.HashMap;
import java.util.Map;

public class BatchExecutionResult {

	/**
	 * The wildcard key lets maps keyed by any business type, such as an executor's error map, be
	 * stored unchanged.
	 */
	private Map<?, Exception> errors = new HashMap<Object, Exception>();
	private boolean moreErrorsOccurred = false;
	Long processCount = 0L;
	
	public BatchExecutionResult() {
	}

    /**
     * Constructor used to build a process result object after it has ended.
     */
	public BatchExecutionResult(Long processCount, Map<?, Exception> errors, boolean moreErrors) {
		this.errors = errors;
		this.moreErrorsOccurred = moreErrors;
		this.processCount = processCount;
	}

	public Map<?, Exception> getErrors() {
		
		return errors;
		
	}

    public Long getProcessCount() {
		
		return processCount;
	
	}

	public boolean isMoreErrorsOccurred() {
		
		return moreErrorsOccurred;
		
	}
	
	public void setErrors(Map<?, Exception> errors) {
		
		this.errors = errors;
		
	}

	public void setMoreErrorsOccurred(boolean moreErrorsOccurred) {
		
		this.moreErrorsOccurred = moreErrorsOccurred;
		
	}

	public void setProcessCount(Long processCount) {
		
		this.processCount = processCount;
		
	}

}
