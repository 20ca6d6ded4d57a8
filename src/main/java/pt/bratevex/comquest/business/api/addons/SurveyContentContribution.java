/*
 * Mutable holder for HTML, CSS, JavaScript and a JavaScript library list that
 * AbstractAddOn.addContributions appends to a recipient object. Every part starts null, setters
 * return this so calls chain, and each has-method counts a part as present only when it is not
 * blank, so blank parts are skipped when merging.
 */
package pt.bratevex.comquest.business.api.addons;

import pt.bratevex.utils.common.StringUtils;

public class SurveyContentContribution {
	
	private String	cssContent			= null;
	private String	htmlContent			= null;
	private String	javaScriptContent	= null;
	/**
	 * Comma-separated; addContributions splits it on "," and appends each piece as it stands,
	 * without trimming.
	 */
	private String	javaScriptLibs		= null;
	
	public String getCssContent() {
		return cssContent;
	}
	public String getHtmlContent() {
		return htmlContent;
	}
	public String getJavaScriptContent() {
		return javaScriptContent;
	}
	public String getJavaScriptLibs() {
		return javaScriptLibs;
	}
	public boolean hasCssContent() {
		return StringUtils.isNotBlank(getCssContent());
	}
	public boolean hasHtmlContent() {
		return StringUtils.isNotBlank(getHtmlContent());
	}
	public boolean hasJavaScriptContent() {
		return StringUtils.isNotBlank(getJavaScriptContent());
	}
	
	public boolean hasJavaScriptLibs() {
		return StringUtils.isNotBlank(getJavaScriptLibs());
	}
	
	public SurveyContentContribution setCssContent(String cssContent) {
		this.cssContent = cssContent;
		return this;
	}
	public SurveyContentContribution setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
		return this;
	}
	public SurveyContentContribution setJavaScriptContent(String javaScriptContent) {
		this.javaScriptContent = javaScriptContent;
		return this;
	}
	public SurveyContentContribution setJavaScriptLibs(String javaScriptLibs) {
		this.javaScriptLibs = javaScriptLibs;
		return this;
	}
	
}
