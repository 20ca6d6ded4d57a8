/* Stand-in for the DIF framework, written from the ComQuest callers: renders "label: value" lines of an object. */
package pt.bratevex.dif.utils;

import java.util.ArrayList;
import java.util.List;

public class ObjectFormatter {

	public enum Format {
		TEXT
	}

	private final Format format;
	private final List<Object> dumpedObjects;
	private final StringBuilder text = new StringBuilder();

	public ObjectFormatter(Format format, List<Object> dumpedObjects) {
		this.format = format;
		this.dumpedObjects = dumpedObjects == null ? new ArrayList<Object>() : dumpedObjects;
	}

	/** Adds a "label: value" line; IObjectFormatter values are rendered nested, once each. */
	public ObjectFormatter addItemIfNotNull(String label, Object value) {
		if (value == null)
			return this;

		String rendered;
		if (value instanceof IObjectFormatter) {
			boolean seen = false;
			for (Object o : dumpedObjects)
				seen |= o == value;
			if (seen)
				rendered = "<already shown>";
			else {
				dumpedObjects.add(value);
				rendered = "\n  " + ((IObjectFormatter) value).toObjectFormatter(format, dumpedObjects).getFormatedObject()
						.trim().replace("\n", "\n  ");
			}
		}
		else
			rendered = String.valueOf(value);

		text.append(label).append(": ").append(rendered).append('\n');
		return this;
	}

	public String getFormatedObject() {
		return text.toString();
	}
}
