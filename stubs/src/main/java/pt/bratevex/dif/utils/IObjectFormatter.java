/* Stand-in for the DIF framework, written from the ComQuest callers: an object that can describe itself as labelled lines. */
package pt.bratevex.dif.utils;

import java.util.List;

public interface IObjectFormatter {

	/** dumpedObjects holds the objects already being rendered (cycle guard); may be null. */
	ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects);
}
