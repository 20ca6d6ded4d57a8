/* Stand-in for the DIF framework, written from the ComQuest callers: the context of one request (results, messages, redirection). */
package pt.bratevex.dif.controller.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;

public class DIFContextImpl implements IDIFContext {

	private final IDIFRequest request;
	private final String stage;
	private final Map<String, Object> stageResults = new LinkedHashMap<String, Object>();
	private final Map<String, Object> temporaryAttributes = new HashMap<String, Object>();
	private final List<Map<String, Object>> resultMessages = new ArrayList<Map<String, Object>>();
	private String redirectStage;
	private boolean redirectWithParameters;

	public DIFContextImpl(IDIFRequest request, String stage) {
		this.request = request;
		this.stage = stage;
	}

	@Override
	public IDIFSession getSession() {
		return request.getSession();
	}

	@Override
	public IDIFRequest getRequest() {
		return request;
	}

	@Override
	public String getLanguage() {
		return getSession().getLanguage();
	}

	@Override
	public void addStageResult(String key, Object value) {
		stageResults.put(key, value);
	}

	@Override
	public Map<String, Object> getStageResults() {
		return stageResults;
	}

	@Override
	public void addResultMessage(String type, String title, String text, boolean popup) {
		addResultMessage(type, title, text, popup, false);
	}

	@Override
	public void addResultMessage(String type, String title, String text, boolean popup, boolean html) {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("type", type);
		message.put("title", title);
		message.put("text", text);
		message.put("popup", popup);
		resultMessages.add(message);
	}

	/** Messages for the view (type, title, text, popup). */
	public List<Map<String, Object>> getResultMessages() {
		return resultMessages;
	}

	@Override
	public void redirectTo(String stageID) {
		redirectTo(stageID, false);
	}

	@Override
	public void redirectTo(String stageID, boolean withParameters) {
		this.redirectStage = stageID;
		this.redirectWithParameters = withParameters;
	}

	@Override
	public boolean hasRedirection() {
		return redirectStage != null;
	}

	public String getRedirectStage() {
		return redirectStage;
	}

	public boolean isRedirectWithParameters() {
		return redirectWithParameters;
	}

	@Override
	public String getStage() {
		return stage;
	}

	/** The views draw their own titles: the title is not kept. */
	@Override
	public void setResponseTitle(String title) {
	}

	@Override
	public Map<String, Object> getTemporaryAttributes() {
		return temporaryAttributes;
	}
}
