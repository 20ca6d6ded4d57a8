/* Stand-in for the DIF framework, written from the ComQuest callers: the progress of a server process, answered as JSON. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a process's state in mutable bean fields: start, end and failure flags, two dates, an
 * action text, current and total counts starting at zero, a live map of named values, and
 * replaceable log lines.
 */
public class ServerProcessResult {

	private boolean hasStarted;
	private boolean hasEnded;
	private boolean hasFailed;
	private Date startDate;
	private Date finishDate;
	private String currentActionDescription;
	private Long currentCount = 0L;
	private Long totalCount = 0L;
	private final Map<String, String> props = new LinkedHashMap<String, String>();
	private List<String> logLines = new ArrayList<String>();

	public boolean isHasStarted() {
		return hasStarted;
	}

	public void setHasStarted(boolean hasStarted) {
		this.hasStarted = hasStarted;
	}

	public boolean isHasEnded() {
		return hasEnded;
	}

	public void setHasEnded(boolean hasEnded) {
		this.hasEnded = hasEnded;
	}

	public boolean isHasFailed() {
		return hasFailed;
	}

	public void setHasFailed(boolean hasFailed) {
		this.hasFailed = hasFailed;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public String getCurrentActionDescription() {
		return currentActionDescription;
	}

	public void setCurrentActionDescription(String currentActionDescription) {
		this.currentActionDescription = currentActionDescription;
	}

	public Long getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(long currentCount) {
		this.currentCount = currentCount;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	/** Extra values of the process, by name. */
	public Map<String, String> getProps() {
		return props;
	}

	/** Log lines the process reported. */
	public List<String> getLogLines() {
		return logLines;
	}

	public void setLogLines(List<String> logLines) {
		this.logLines = logLines;
	}
}
