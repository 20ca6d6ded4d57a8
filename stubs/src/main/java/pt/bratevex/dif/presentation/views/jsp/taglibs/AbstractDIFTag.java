/* Stand-in for the DIF framework, written from the ComQuest callers: base of the JSP tags, giving them the running stage, language, messages and page contributions. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.DocumentContributions;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.WebUIJavascriptAPI;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;

public abstract class AbstractDIFTag extends BodyTagSupport implements IDIF2TagExecutionContext {

	private static final long serialVersionUID = 1L;

	/** Request attribute with the running stage (IStageInstance) the view belongs to; any attribute holding one is accepted. */
	public static final String STAGE_INSTANCE_ATTRIBUTE = "dif.stageInstance";

	/** Request attribute with the page's DocumentContributions. */
	public static final String CONTRIBUTIONS_ATTRIBUTE = "DIFDocumentContributions";

	private static final WebUIHTMLGenerator HTML_GENERATOR = new WebUIHTMLGenerator();
	private static final WebUIJavascriptAPI JAVASCRIPT_API = new WebUIJavascriptAPI();

	/** The messages of a tag class (from its .properties files) in that language; empty when there are none. */
	public static Map<String, String> getTagMessages(Class<?> tagClass, String language) {
		IMessageManager manager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
		MessageList list = manager == null ? null : manager.collectEntityMessagesFromRepository(tagClass);
		Map<String, String> messages = list == null ? null : list.getMessages(language);
		return messages == null ? new HashMap<String, String>() : messages;
	}

	public static WebUIHTMLGenerator getWebUIHTMLGenerator() {
		return HTML_GENERATOR;
	}

	/** The running stage of the request that draws this page. */
	public IStageInstance getStageInstance() {
		ServletRequest request = pageContext == null ? null : pageContext.getRequest();
		if (request == null)
			return null;
		Object stage = request.getAttribute(STAGE_INSTANCE_ATTRIBUTE);
		for (Enumeration<String> names = request.getAttributeNames(); !(stage instanceof IStageInstance) && names.hasMoreElements();)
			stage = request.getAttribute(names.nextElement());
		return stage instanceof IStageInstance ? (IStageInstance) stage : null;
	}

	/** The request object of the running stage. */
	public IDIFRequest getDIFRequest() {
		IStageInstance stage = getStageInstance();
		return stage == null ? null : stage.getContext().getRequest();
	}

	@Override
	public String getLanguage() {
		IStageInstance stage = getStageInstance();
		String language = stage == null || stage.getContext() == null ? null : stage.getContext().getLanguage();
		return language != null ? language : DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
	}

	/** The contributions of the page (one set per request). */
	@Override
	public DocumentContributions getContributions() {
		Object contributions = pageContext.getRequest().getAttribute(CONTRIBUTIONS_ATTRIBUTE);
		if (!(contributions instanceof DocumentContributions)) {
			contributions = new DocumentContributions();
			pageContext.getRequest().setAttribute(CONTRIBUTIONS_ATTRIBUTE, contributions);
		}
		return (DocumentContributions) contributions;
	}

	@Override
	public WebUIJavascriptAPI getWebUIJavascriptAPI() {
		return JAVASCRIPT_API;
	}

	@Override
	public String getWebUIModeDescriptor() {
		return "html";
	}

	@Override
	public String getTagMessage(String key) {
		return getTagMessages(getClass(), getLanguage()).get(key);
	}

	/** Draws the tag: customDoEndTag, then the page contributions not drawn yet. */
	@Override
	public int doEndTag() throws JspException {
		customDoEndTag();
		write(getContributions().drawPending());
		return EVAL_PAGE;
	}

	/** The tag's own drawing; writes with pageContext.getOut(). */
	protected void customDoEndTag() throws JspException {
	}

	protected void write(String html) throws JspException {
		try {
			pageContext.getOut().write(html);
		}
		catch (IOException e) {
			throw new JspException(e);
		}
	}
}
