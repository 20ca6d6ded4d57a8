/*
 * At the tag's end, adds the survey instance's own page contributions: its JavaScript as an
 * on-load scriptlet, the Ext libraries it names, and its CSS contribution. Each part is added only
 * when its text is not blank. setInstance must be called before the end tag, because the instance
 * is used without a null check.
 */
package pt.bratevex.comquest.business.presentation.taglibs;

import javax.servlet.jsp.JspException;

import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.AbstractWebUIJavascriptExtImpl;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.CSSDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ExtDependencyLibs;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractInnerDIFTag;
import pt.bratevex.utils.common.StringUtils;

public class SurveyInstanceContribs extends AbstractInnerDIFTag {


	private static final long serialVersionUID = -4418887174559098367L;
	
	private SurveyInstance instance;

	@Override
	protected void customDoEndTag() throws JspException {
		
		if (StringUtils.isNotBlank(instance.getJavaScriptContrib()))
			getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, instance.getJavaScriptContrib()));
		
		if (StringUtils.isNotBlank(instance.getJavaScriptLibs())){
			
			// The cast requires the active JavaScript API to be an AbstractWebUIJavascriptExtImpl;
			// any other implementation throws ClassCastException here.
			AbstractWebUIJavascriptExtImpl extAPI = (AbstractWebUIJavascriptExtImpl)getWebUIJavascriptAPI().getAPIImpl();
			
			// Comma separated list of ExtDependencyLibs names
			for (String lib : instance.getJavaScriptLibs().split(",")){

				if (StringUtils.isNotBlank(lib)){
					ExtDependencyLibs libEnum = null;
					try {
						// Each name is trimmed and must match an enum constant exactly, case
						// included, so "a, b" is looked up as "a" and "b".
						libEnum = ExtDependencyLibs.valueOf(lib.trim());
					} catch (IllegalArgumentException e) {
						// Unknown library name: skipped
					}
					
					if (libEnum != null)
						getContributions().addContributions(extAPI.getExtLib(libEnum, getWebUIModeDescriptor()));
				}
				
			}
			
		}
		
		if (StringUtils.isNotBlank(instance.getCssContrib())){
			
			CSSDocumentContribution contrib = new CSSDocumentContribution();
			
			contrib.addClass(instance.getCssContrib());
			
			getContributions().addContribution(contrib);
		}
		
	}

	public SurveyInstance getInstance() {
		return instance;
	}

	public void setInstance(SurveyInstance instance) {
		this.instance = instance;
	}


}
