/*
 * Holds 500 for description, the same limit as the length of Lov's description column.
 */
package pt.bratevex.comquest.model.data;

/** Column sizes of Lov. */
public enum LovFieldAttributes {

	description(500);

	private final Integer maxSize;

	LovFieldAttributes(int maxSize) {
		this.maxSize = maxSize;
	}

	public Integer getMaxSize() {
		return maxSize;
	}
}
