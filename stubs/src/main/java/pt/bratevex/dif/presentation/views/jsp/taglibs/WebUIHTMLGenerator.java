/* Stand-in for the DIF framework, written from the ComQuest callers: plain HTML (and small scripts) for form texts, tips, check lists, wizards and inputs. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.dif.presentation.views.jsp.objects.contributions.AbstractWebUIJavascriptExtImpl;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ExtDependencyLibs;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.WizardStepsDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputCheckDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputCheckListDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputTextDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.report.WizardStepDefinition;
import pt.bratevex.utils.config.ConfigurationException;

public class WebUIHTMLGenerator {

	/** A block of free HTML in a form, with an optional description under it (wide: the whole form width). */
	public String getFormText(IDIF2TagExecutionContext context, IFormComponent form, String html, String description, boolean wide) {
		return "<div class=\"difFormText" + (wide ? " wide" : "") + "\">" + html
				+ (description == null ? "" : "<div class=\"fieldDescription\">" + description + "</div>") + "</div>\n";
	}

	/** A tip text; its element id is the given id + "Tip". */
	public String getTip(String text, String title, String id) {
		return "<div class=\"difTip\" id=\"" + id + "Tip\">" + (title == null ? "" : "<b>" + title + "</b> ") + text + "</div>\n";
	}

	/** The limits note of a check list and the script that disables unticked boxes once the maximum is reached. */
	public String getCheckList(IDIF2TagExecutionContext context, IFormComponent form, InputCheckListDefinition checkList) {
		List<String> ids = new ArrayList<String>();
		for (InputCheckDefinition check : checkList.getChecks())
			ids.add("'" + check.getId() + "'");
		if (ids.isEmpty())
			return "";
		int min = checkList.getMinimumSelections() == null ? 0 : checkList.getMinimumSelections().intValue();
		int max = checkList.getMaximumSelections() == null ? 0 : checkList.getMaximumSelections().intValue();
		// the messages (CustomForm's) hold the limits as ${minimum} and ${maximum}
		String note = (min > 0 ? message(context, "checkListSelectAtLeast", "Select at least ${minimum}.").replace("${minimum}", String.valueOf(min)) + " " : "")
				+ (max > 0 ? message(context, "checkListSelectNoMore", "Select no more than ${maximum}.").replace("${maximum}", String.valueOf(max)) : "");
		return (note.isEmpty() ? "" : "<div class=\"checkListLimits\">" + note + "</div>\n") + "<script type=\"text/javascript\">\n(function() {\n var ids = ["
				+ String.join(",", ids) + "], max = " + max + ", fixed = {};\n function el(i) { return document.getElementById(i); }\n"
				+ " ids.forEach(function(i) { if (el(i) && el(i).disabled) fixed[i] = 1; });\n"
				+ " function update() { var n = 0; ids.forEach(function(i) { if (el(i) && el(i).checked) n++; });\n"
				+ "  if (max > 0) ids.forEach(function(i) { if (el(i) && !el(i).checked && !fixed[i]) el(i).disabled = n >= max; }); }\n"
				+ " ids.forEach(function(i) { if (el(i)) el(i).addEventListener('change', update); });\n update();\n})();\n</script>\n";
	}

	private static String message(IDIF2TagExecutionContext context, String key, String fallback) {
		String text = context == null ? null : context.getTagMessage(key);
		return text == null ? fallback : text;
	}

	/**
	 * The steps (only the current one shown) and the component "<id>comp" with prev(), next(), show(i) and getCurrentStep().index, over Ext JS (which the
	 * page's wizard scripts use); the step change function gets (step, oldStep, direction, form).
	 */
	public String getWizardStepsHTML(IDIF2TagExecutionContext context, WizardStepsDefinition wizard) {
		context.getContributions().addContributions(new AbstractWebUIJavascriptExtImpl().getExtLib(ExtDependencyLibs.ExtBaseScript, context.getWebUIModeDescriptor()));
		String id = wizard.getId();
		StringBuilder titles = new StringBuilder("<ol class=\"wizardSteps\">\n");
		StringBuilder steps = new StringBuilder();
		int index = 0;
		for (WizardStepDefinition step : wizard.getSteps()) {
			titles.append("<li id=\"" + id + "Title" + index + "\" class=\"wizardStepTitle" + (index == 0 ? " current" : "") + "\">"
					+ (step.getTitle() == null ? "" : step.getTitle()) + "</li>\n");
			steps.append("<div class=\"wizardStep\" id=\"" + id + "Step" + index + "\"" + (index == 0 ? "" : " style=\"display:none\"") + ">\n" + step.getHtml()
					+ "\n</div>\n");
			index++;
		}
		String component = id + "comp";
		return "<div class=\"difWizard\" id=\"" + id + "\">\n" + titles + "</ol>\n" + steps
				+ (wizard.isShowNavigationButtons() ? "<div class=\"wizardButtons\"><button type=\"button\" onclick=\"" + component
						+ ".prev()\">&lt;</button> <button type=\"button\" onclick=\"" + component + ".next()\">&gt;</button></div>\n" : "")
				+ "</div>\n<script type=\"text/javascript\">\nwindow['" + component + "'] = (function() {\n var n = " + index + ", c = { index: 0 };\n"
				+ " function show(i, on) { document.getElementById('" + id + "Step' + i).style.display = on ? '' : 'none';"
				+ " document.getElementById('" + id + "Title' + i).className = 'wizardStepTitle' + (on ? ' current' : ''); }\n"
				+ " c.getCurrentStep = function() { return { index: c.index }; };\n"
				+ " c.show = function(i, direction) { if (i < 0 || i >= n || i == c.index) return; var old = c.index; show(old, false); show(i, true); c.index = i;\n"
				+ "  var f = window['" + StringEscapeUtils.escapeJavaScript(String.valueOf(wizard.getOnStepChangeJSFunction()))
				+ "']; if (typeof f == 'function') f({ index: i }, { index: old }, direction, null); };\n"
				+ " c.next = function() { c.show(c.index + 1, 'next'); };\n c.prev = function() { c.show(c.index - 1, 'prev'); };\n return c;\n})();\n</script>\n";
	}

	public String getFormHiddenField(String id, String value) {
		return "<input type=\"hidden\" id=\"" + id + "\" name=\"" + id + "\" value=\"" + (value == null ? "" : StringEscapeUtils.escapeHtml(value)) + "\"/>\n";
	}

	/** A whole text field (label, input, inner content). */
	public String getInputText(IDIF2TagExecutionContext context, IFormComponent form, InputTextDefinition definition) {
		try {
			return definition.generateFullHTML(context, form, false);
		}
		catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
