/*
 * Extends SingleRunJob with progress tracking for a long server process. Subclasses set a total,
 * advance current once per business instance, update the action description and mark the run ended
 * or failed. getResult packs that state into a ServerProcessResult for polling.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.Date;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.utils.jobs.SingleRunJob;
import pt.bratevex.utils.common.IBeanAttributes;

public abstract class AbstractServerProcessWorker extends SingleRunJob {
	
	private String actionDescription = null;
	private Date conclusionDate = null;
	private Integer current = 0;
	private boolean ended = false;
	private boolean failed = false;
	private IBeanAttributes previousBusinessInstance = null;
	private Date startDate = new Date();
	/**
	 * Starts true, so a new worker reports started until ended or failed is set.
	 */
	private boolean started = true;
	/**
	 * Defaults to 1 rather than 0, so a total is present even before setTotal is called.
	 */
	private Integer total = 1;

	public AbstractServerProcessWorker(IDIFSession session, boolean mustHavaEncriptedDataAccess) {

		super(session, mustHavaEncriptedDataAccess);
		
	}
	
	public Integer getCurrent() {
		
		return current;
		
	}
	
	/**
	 * @param current the current to set
	 */
	public void setCurrent(Integer current) {
		
		this.current = current;
		
	}
	
	public ServerProcessResult getResult() {
		
		ServerProcessResult result = new ServerProcessResult();
		
		// Only one status flag is set, in the order ended, failed, started; a run marked both
		// ended and failed reports only hasEnded.
		if (ended) {
			result.setHasEnded(true);
		} 
		else if (failed) {
			result.setHasFailed(true);
		} 
		else if (started) {
			result.setHasStarted(true);
		}

		result.setStartDate(startDate);
		result.setFinishDate(conclusionDate);
		result.setTotalCount(total);
		result.setCurrentCount(current);
		result.setCurrentActionDescription(actionDescription);
		
		return result;
		
	}
	
	/**
	 * @return the total
	 */
	public Integer getTotal() {
		
		return total;
		
	}
	
	/**
	 * @param total the total to set
	 */
	public void setTotal(Integer total) {
		
		this.total = total;
		
	}

	public void incrementCurrent(IBeanAttributes businessInstance) {
		
		// Only counts once per business instance, consecutive calls for the same instance are ignored
		if (businessInstance != previousBusinessInstance) {
			current++;
		}
		
		previousBusinessInstance = businessInstance;
		
	}
	
	public void setActionDescription(String actionDescription) {
		
		this.actionDescription = actionDescription;
		
	}
	
	/**
	 * Both end markers stamp conclusionDate. Neither clears the other flag, so getResult's
	 * precedence decides the reported state.
	 */
	protected void setProcessEnded() {
		
		ended = true;
		conclusionDate = new Date();
		
	}
	
	protected void setProcessFailed() {
		
		failed = true;
		conclusionDate = new Date();
		
	}
	
}
