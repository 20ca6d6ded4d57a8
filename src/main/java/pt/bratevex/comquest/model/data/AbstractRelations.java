package pt.bratevex.comquest.model.data;

/** Base of the entities' FK() path builders: the dotted property path of a relation (null at the root). */
public abstract class AbstractRelations {

	private final String path;

	protected AbstractRelations(String path) {
		this.path = path;
	}

	protected String buildPath(String attribute) {
		return path == null ? attribute : path + "." + attribute;
	}

	public String path() {
		return path;
	}

	public String ID() {
		return buildPath("id");
	}

	@Override
	public String toString() {
		return path;
	}
}
