/* Stand-in for the DIF framework, written from the ComQuest callers: HTML links, icons and stage URLs. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

public class TagLibUtils {

	/** An anchor; null target, title, class or extra attributes are left out. */
	public static String getLink(String href, String target, String text, String title, String cssClass, String extra) {
		return "<a href=\"" + href + "\"" + attribute("target", target) + attribute("title", title) + attribute("class", cssClass)
				+ (extra == null ? "" : " " + extra) + ">" + text + "</a>";
	}

	/** A square icon; inline (vertically centred with the text) when asked. */
	public static String getIconImage(String src, int size, boolean inline) {
		return "<img src=\"" + src + "\" width=\"" + size + "\" height=\"" + size + "\"" + (inline ? " style=\"vertical-align:middle\"" : "") + " alt=\"\"/>";
	}

	/** Relative URL of a stage page. */
	public static String getStageLink(String stageID) {
		return "page?stage=" + stageID;
	}

	/** Relative URL of a stage page with parameters ("id=5&x=y"). */
	public static String getStageLinkWithParameters(String stageID, String parameters) {
		return getStageLink(stageID) + (parameters == null || parameters.isEmpty() ? "" : "&" + parameters);
	}

	/** Relative URL of a document served by a stage: the stage page with the document parameters. */
	public static String getDocLink(String stageID, String documentKind, String parameters) {
		return getStageLinkWithParameters(stageID, parameters);
	}

	static String attribute(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + value.replace("\"", "&quot;") + "\"";
	}
}
