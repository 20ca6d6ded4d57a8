/* Stand-in for the DIF framework, written from the ComQuest callers: the Ext JS based libraries a page can ask for, with their files
   (no script of this program uses the multi-select combo, so it has none). */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public enum ExtDependencyLibs {

	ExtBaseScript("js/extjs_4.x/extjs/resources/css/ext-all.css", "js/extjs_4.x/extjs/ext-all.js"),
	DiFComponents(null, "js/dif/difcomponents.js"),
	ExtComboBoxMultiSelect(null, null);

	private final String css;
	private final String script;

	ExtDependencyLibs(String css, String script) {
		this.css = css;
		this.script = script;
	}

	public String getCss() {
		return css;
	}

	public String getScript() {
		return script;
	}
}
