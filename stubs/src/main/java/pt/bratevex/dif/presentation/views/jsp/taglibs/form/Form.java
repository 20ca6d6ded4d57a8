/* Stand-in for the DIF framework, written from the ComQuest callers: the form tag: an HTML form posting to its stage with the submit markers, its fields, index, help and client validation object. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.runtime.StageDispatcher;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.HelpItem;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition;

public class Form extends AbstractDIFTag implements IFormComponent {

	private static final long serialVersionUID = 1L;

	/** Client side form object: errors from the stage's validation of the form (answered as {"id": message...}), shown next to the fields. */
	private static final String FORMS_API = "window.difForms = window.difForms || {};\n"
			+ "function difFormObject(name, fields) {\n if (difForms[name]) return difForms[name];\n"
			+ " var f = { name: name, fields: fields, errors: {} };\n"
			+ " f.hasDeclaredErrors = function() { for (var k in f.errors) return true; return false; };\n"
			+ " f.discardErrors = function(ids) { ids.forEach(function(i) { delete f.errors[i.toLowerCase()]; }); };\n"
			+ " f.clearUIErrors = function() { f.fields.forEach(function(i) { var e = document.getElementById(i + 'Error'); if (e) e.innerHTML = ''; }); };\n"
			+ " f.showDeclaredErrors = function() { f.clearUIErrors(); f.fields.forEach(function(i) { var m = f.errors[i.toLowerCase()],"
			+ " e = document.getElementById(i + 'Error'); if (m && e) e.innerHTML = [].concat(m).join(' '); }); };\n"
			+ " f.callRemoteValidationHandler = function(stage, callback) {\n  var data = new URLSearchParams(new FormData(document.getElementById(name)));\n"
			+ "  data.set('_formvalidation', name);\n"
			+ "  fetch('page?stage=' + encodeURIComponent(stage), { method: 'POST', body: data, credentials: 'same-origin' })\n"
			+ "   .then(function(r) { return r.json(); }).then(function(j) { f.errors = {}; var e = j.errors || j;\n"
			+ "    for (var k in e) if (k != 'success' && e[k]) f.errors[k.toLowerCase()] = e[k]; }, function() { f.errors = {}; }).then(function() { callback(); });\n"
			+ " };\n return difForms[name] = f;\n}\n";

	private String name;
	private boolean readonly;
	private String cssClass;
	private boolean liveFilter;
	private final List<String> fieldNames = new ArrayList<String>();
	private final List<HelpItem> helpItems = new ArrayList<HelpItem>();
	private final Map<String, String> index = new LinkedHashMap<String, String>();

	/** The page's tab order: each call gives the next index. */
	public static class DocumentTag {

		private int tabIndex;

		public int getTabIndex() {
			return ++tabIndex;
		}
	}

	@Override
	public int doStartTag() throws JspException {
		return EVAL_BODY_BUFFERED;
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			return super.doEndTag();
		}
		finally {
			cleanUp();
		}
	}

	/** Draws the form: start content, index, body, then the help block; registers the form's client object. */
	@Override
	protected void customDoEndTag() throws JspException {
		String body = getBodyContent() == null ? "" : getBodyContent().getString();
		StringBuilder html = new StringBuilder("<form id=\"" + name + "\" name=\"" + name + "\" method=\"post\" action=\"" + TagLibUtils.getStageLink(getStageID())
				+ "\"" + (cssClass == null ? "" : " class=\"" + cssClass + "\"") + (body.contains("type=\"file\"") ? " enctype=\"multipart/form-data\"" : "")
				+ (liveFilter ? " onchange=\"this.submit()\"" : "") + ">\n");
		html.append(getContentToInjectOnStart());
		if (hasIndex()) {
			html.append("<ul class=\"formIndex\">\n");
			for (Map.Entry<String, String> entry : index.entrySet())
				html.append("<li><a href=\"#" + entry.getKey() + "\">" + entry.getValue() + "</a></li>\n");
			html.append("</ul>\n");
		}
		html.append(body).append(captcha()).append("</form>\n");
		if (!helpItems.isEmpty()) {
			html.append("<dl class=\"formHelp\">\n");
			for (HelpItem item : helpItems)
				html.append("<dt id=\"help_" + item.getId() + "\">" + item.getTitle() + "</dt><dd>" + item.getText() + "</dd>\n");
			html.append("</dl>\n");
		}
		List<String> quoted = new ArrayList<String>();
		for (String field : fieldNames)
			quoted.add("'" + field + "'");
		getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.HEAD, FORMS_API));
		getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.HEAD, "var fieldDefs = [" + String.join(",", quoted) + "];\nfunction get"
				+ name + "FormObject() { return difFormObject('" + name + "', fieldDefs); }"));
		write(html.toString());
	}

	/** When the stage's @Captcha asks for one on this form: a new code kept in the session, shown for the respondent to type back. */
	private String captcha() throws JspException {
		IStageInstance stage = getStageInstance();
		try {
			if (stage == null || !StageDispatcher.hasCaptcha(stage, name))
				return "";
		}
		catch (Exception e) {
			throw new JspException(e);
		}
		List<ParameterError> errors = stage.getParameterErrors().getErrors().get(StageDispatcher.CAPTCHA);
		String id = StageDispatcher.CAPTCHA;
		return "<div class=\"difField captcha\"><label for=\"" + id + "\">Type the code <b>" + StageDispatcher.newCaptcha(stage, name) + "</b></label>"
				+ "<input type=\"text\" id=\"" + id + "\" name=\"" + id + "\" autocomplete=\"off\"/><span class=\"fieldError\" id=\"" + id + "Error\">"
				+ (errors == null ? "" : errors.get(0).getMessage()) + "</span></div>\n";
	}

	/** The hidden submit markers; subclasses add their content after them. */
	protected String getContentToInjectOnStart() {
		String stage = getStageID();
		StringBuilder html = new StringBuilder();
		html.append(hidden("_formsubmitname", name)).append(hidden("_formsubmitstage", stage)).append(hidden("_formparentstage", stage));
		html.append(hidden("_formfieldnames", String.join(",", fieldNames))).append(hidden("_formsubmitnameconfigbusinessid", ""));
		html.append(hidden("_preventPreviousSubmitAfterRedirection", Long.toString(System.nanoTime()))).append(hidden("_formvalidation", ""));
		return html.toString();
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + (value == null ? "" : value) + "\"/>\n";
	}

	/** Registers a field: its input names are submitted in "_formfieldnames". */
	public void addFieldToForm(AbstractInputDefinition inputDefinition) {
		addFieldToForm(inputDefinition, true);
	}

	public void addFieldToForm(AbstractInputDefinition inputDefinition, boolean rootField) {
		if (inputDefinition != null && inputDefinition.getFormHTMLInputName() != null)
			for (String inputName : inputDefinition.getFormHTMLInputName().split(","))
				if (!inputName.isBlank() && !fieldNames.contains(inputName.trim()))
					fieldNames.add(inputName.trim());
	}

	/** Forgets the fields, help and index of the last drawing. */
	public void cleanUp() {
		fieldNames.clear();
		helpItems.clear();
		index.clear();
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	/** Submits the form whenever one of its fields changes. */
	public void setLiveFilter(boolean liveFilter) {
		this.liveFilter = liveFilter;
	}

	public IFormComponent getFormManager() {
		return this;
	}

	@Override
	public String getLayout() {
		return "form";
	}

	/** The stage parameter with that id, null when absent. */
	public IParameter<?> getParameter(String id) {
		IStageInstance stage = getStageInstance();
		return stage == null || stage.getParameters() == null ? null : stage.getParameters().getStageParameters().getParameter(id);
	}

	/** The page's tab order (one per request). */
	public DocumentTag getDocumentTag() {
		Object tag = pageContext.getRequest().getAttribute(DocumentTag.class.getName());
		if (!(tag instanceof DocumentTag)) {
			tag = new DocumentTag();
			pageContext.getRequest().setAttribute(DocumentTag.class.getName(), tag);
		}
		return (DocumentTag) tag;
	}

	public void addHelpItem(HelpItem helpItem) {
		helpItems.add(helpItem);
	}

	public String getHelpCategory() {
		return name;
	}

	public void addIndexEntry(String anchorID, String title) {
		index.put(anchorID, title);
	}

	public void clearIndex() {
		index.clear();
	}

	public boolean hasIndex() {
		return !index.isEmpty();
	}

	/** ID of the stage the form is drawn for (and posts to). */
	public String getStageID() {
		IStageInstance stage = getStageInstance();
		return stage == null || stage.getContext() == null ? null : stage.getContext().getStage();
	}
}
