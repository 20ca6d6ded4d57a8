/* Stand-in for the DIF framework, written from the ComQuest callers: one ordering (attribute path or pre-quoted SQL column) for a query or a grid. */
package pt.bratevex.dif.model.dataset;

public class Sort {

	private final SortMode mode;
	private final String attribute;

	public Sort(SortMode mode, String attribute) {
		this.mode = mode;
		this.attribute = attribute;
	}

	public SortMode getMode() {
		return mode;
	}

	public String getAttribute() {
		return attribute;
	}
}
