/*
 * Renders a progress chart of open surveys as a JSP tag that does all its work when the end tag is
 * reached. It reads a configuration switch and the shared OpenSurveysProgressCache. When the
 * switch is on and the cache holds surveys, it prints an HTML box with an empty surveyMonitor div
 * and registers Ext scripts plus an on-load script that draws a chart into that div. When
 * getPeaIDs and getPedIDs both return null, the chart is a time line for at most eight surveys;
 * otherwise it is an institution column chart whose click opens a course chart in a window. The
 * browser fetches chart data from ComQuestData AJAX URLs, and any failure is logged, not thrown.
 */
package pt.bratevex.comquest.business.presentation.taglibs;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.config.ComQuestConfiguration;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.AbstractWebUIJavascriptExtImpl;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ExtDependencyLibs;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractInnerDIFTag;
import pt.bratevex.log.LogLevel;

/**
 * Holds no state of its own: everything comes from the two singletons, the tag's language and the
 * inherited page context and contributions.
 */
public class OpenSurveysProgress extends AbstractInnerDIFTag {

	private static final long serialVersionUID = -1511146889691361299L;

	/**
	 * Produces all output at end-tag time: HTML goes straight to the page writer, while the Ext
	 * libraries and the chart script go into the tag's contribution set with on-load scope.
	 */
	@Override
	protected void customDoEndTag() throws JspException {

		try {
			// The configuration and the cache are both read through getInstance, so every tag
			// instance on every request sees the same settings and survey list.
			ComQuestConfiguration config = ComQuestConfiguration.getInstance();

			// With the monitor switched off, the tag prints nothing and registers no scripts.
			if (config.getShowPublicOpenSurveyProgressMonitor()) {
				
				OpenSurveysProgressCache cache = OpenSurveysProgressCache.getInstance();
	
				// An empty survey list gives the same result as the switch being off: no header,
				// no div and no script.
				if (cache.getOpenSurveys().isEmpty()) {
					
					// Nothing to show
					
				} else {
										
					// Supplies the localized texts under the keys openSurveys and answeredSurveys
					// for the current tag language.
					Map<String, String> appMessages = ComQuestUtils.getComQuestApplicationMessages(getLanguage());
					JspWriter out = pageContext.getOut();
	
					out.println("<div class=\"homeh\">" + appMessages.get("openSurveys") + "</div>\n");
					out.println("<div class=\"homebox\">\n");
					out.println("    <div class=\"divcentercontent marginbottom30\">\n");
					// The on-load scripts below render into this div through renderTo
					// 'surveyMonitor', so this id must match them.
					out.println("        <div id=\"surveyMonitor\"></div>");
					out.println("    </div>\n");
					out.println("    <hr>\n");
					out.println("</div>\n");
					// The cast gives access to getExtLib. If the API implementation is of another
					// type, the resulting ClassCastException reaches the catch at the end, after
					// the HTML box has already been printed.
					AbstractWebUIJavascriptExtImpl ext = (AbstractWebUIJavascriptExtImpl)getWebUIJavascriptAPI().getAPIImpl();
					// Both libraries go into the same contribution set as the chart script, which
					// relies on Ext.create and on the dif objects and xtypes it names.
					getContributions().addContributions(ext.getExtLib(ExtDependencyLibs.ExtBaseScript, getWebUIModeDescriptor()));
					getContributions().addContributions(ext.getExtLib(ExtDependencyLibs.DiFComponents, getWebUIModeDescriptor()));
					// Chooses between the two chart layouts: the survey time line only when both
					// id collections are null, and the institution and course column charts when
					// either one is set.
					if (cache.getPeaIDs()==null && cache.getPedIDs()==null) {
						// Limits the line chart to the first eight surveys of the cached order,
						// using a subList view. With 12 surveys it takes indexes 0 to 7; with 3 it
						// takes all three.
						List<GenericBeanAttributes> openSurveys = cache.getOpenSurveys().subList(0, Math.min(8, cache.getOpenSurveys().size()));
						String values = "";
						String names = "";
						String series = "";
						// Builds three parallel comma lists with one entry per survey in the same
						// position. For three surveys: values "value0,value1,value2", series
						// "line,line,line", and names holding the three titles.
						for (int i=0; i<openSurveys.size(); i++) {
							values += (i==0?"":",") + "value" + i;
							String title = openSurveys.get(i).getAttributeAsString("title");
							// Titles go inside a single-quoted JavaScript string and a comma-separated list
							names += (i==0?"":",") + (title == null ? null : title.replace(",", ";").replace("\\", "\\\\").replace("'", "\\'"));
							// Backslashes are doubled before quotes are escaped, so the backslash
							// added for a quote is not doubled again. For example, the title A,
							// B's becomes A; B\'s.
							series += (i==0?"":",") + "line";
						}
						StringBuffer jsBuffer = new StringBuffer();
						jsBuffer.append("Ext.create('Ext.panel.Panel', {\n");
						jsBuffer.append("    id: 'surveyMonitorCmp',\n");
						jsBuffer.append("    width: dif.getMobileScreenPossibleWidth(1000,'90vw'),\n");
						jsBuffer.append("    height: 350,\n");
						jsBuffer.append("    layout : 'fit',\n");
						jsBuffer.append("    border : false,\n");
						jsBuffer.append("    items: [{\n");
						jsBuffer.append("        xtype: 'difChart',\n");
						// The chart and its store get the same valueFields string, so field valueN
						// in the data lines up with the Nth title in unitNames.
						jsBuffer.append("        valueFields: '"+ values +"',\n");
						jsBuffer.append("        unitNames : '"+ names +"',\n");
						jsBuffer.append("        type : '"+ series +"',\n");
						jsBuffer.append("        timeAxis: true,\n");
						// The y axis is capped at 100 because the plotted values are percentages,
						// as the unitSuffix and ytitle texts show.
						jsBuffer.append("        maxValue: 100,\n");
						jsBuffer.append("        smallMarker : true,\n");
						jsBuffer.append("        fill : 'none',\n");
						jsBuffer.append("        legend : {position:'right',boxStroke:'none',boxFill:'none'},\n");
						jsBuffer.append("        store : Ext.create('dif.ui.ChartStore', {\n");
						// Data comes from the by-date survey monitor endpoint. timeKeys here
						// matches timeAxis on the chart.
						jsBuffer.append("            url : 'ajax/ComQuestData/surveymonitordatasurveysbydate',\n");
						jsBuffer.append("            timeKeys : true,\n");
						jsBuffer.append("            valueFields : '"+ values +"' }),\n");
						jsBuffer.append("        descName : 'Survey Monitor',\n");
						jsBuffer.append("        hasTotalField : false,\n");
						// The suffix and the axis title both reuse the answeredSurveys message, so
						// they follow the page language, while descName stays fixed.
						jsBuffer.append("        unitSuffix : '% "+appMessages.get("answeredSurveys")+"',\n");
						jsBuffer.append("        ytitle : '"+appMessages.get("answeredSurveys")+" (%)' }],\n");
						jsBuffer.append("    renderTo: 'surveyMonitor'});\n");
						// ON_LOAD scope runs the script once the page has loaded, after the
						// surveyMonitor div printed above is in the document.
						getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, jsBuffer.toString()));
					} else {
						// Builds one script that first creates the course window and then the
						// institution panel. The window must exist before the panel's click
						// listener runs, because that listener finds it with Ext.getCmp.
						StringBuffer jsBuffer = new StringBuffer();
						jsBuffer.append("Ext.create('Ext.window.Window', {\n");
						jsBuffer.append("    id: 'surveyMonitorWindow',\n");
						jsBuffer.append("    title: 'Estatísticas por curso',\n");
						// closeAction hide keeps the window and its chart alive after OK closes
						// it, so later clicks on an institution can reload and show the same
						// component.
						jsBuffer.append("    closeAction: 'hide',\n");
						jsBuffer.append("    width: dif.getMobileScreenPossibleWidth(800,'90vw'),\n");
						jsBuffer.append("    height: 500,\n");
						jsBuffer.append("    layout : 'border',\n");
						jsBuffer.append("    border : false,\n");
						jsBuffer.append("    buttons : [{text:'OK',handler:function(){this.up('window').close();}}],\n");
						jsBuffer.append("    buttonAlign : 'center',\n");
						jsBuffer.append("    items: [{\n");
						// The click listener looks up this id to write the chosen institution's
						// name and key into the window's top strip.
						jsBuffer.append("        id: 'surveyMonitorWindowTitlePanel',\n");
						jsBuffer.append("        xtype: 'panel',\n");
						jsBuffer.append("        region: 'north',\n");
						jsBuffer.append("        height: 70,\n");
						jsBuffer.append("        baseCls: 'x-plain font150 alignCenter margintop10'\n");
						jsBuffer.append("    },{\n");
						jsBuffer.append("        xtype: 'chart',\n");
						jsBuffer.append("        region: 'center',\n");
						jsBuffer.append("        animate : true,\n");
						jsBuffer.append("        shadow : true,\n");
						jsBuffer.append("        fill : 'none',\n");
						jsBuffer.append("        legend : {position:'right',boxStroke:'none',boxFill:'none'},\n");
						jsBuffer.append("        store : Ext.create('dif.ui.ChartStore', {\n");
						// The course endpoint gets no institution on creation. The listener sets
						// cd_instituic in the proxy's extraParams before each load.
						jsBuffer.append("            url : 'ajax/ComQuestData/surveymonitordataualgtotalscurso',\n");
						// convertValuesToInt false keeps fractional percentages, which the label
						// and tooltip renderers format with two decimals.
						jsBuffer.append("            convertValuesToInt : false,\n");
						jsBuffer.append("            valueFields : 'percent_pea,percent_ped' }),\n");
						jsBuffer.append("        axes: [{\n");
						jsBuffer.append("            type: 'Numeric',\n");
						jsBuffer.append("            position: 'left',\n");
						jsBuffer.append("            maximum: 100,\n");
						jsBuffer.append("            fields: ['percent_pea','percent_ped'],\n");
						jsBuffer.append("            title: 'Participação (%)',\n");
						jsBuffer.append("            grid: true,\n");
						jsBuffer.append("            minimum: 0,\n");
						jsBuffer.append("            maximum: 100\n");
						jsBuffer.append("        }, {\n");
						jsBuffer.append("            type: 'Category',\n");
						jsBuffer.append("            position: 'bottom',\n");
						jsBuffer.append("            label: {\n");
						jsBuffer.append("                renderer: function(v) {\n");
						jsBuffer.append("                    return dif.Util.wordWrap(v,20,'\\n');\n");
						jsBuffer.append("                },\n");
						jsBuffer.append("                rotate: { degrees: 315 },\n");
						jsBuffer.append("                width: 20,\n");
						jsBuffer.append("            },\n");
						jsBuffer.append("            fields: ['key'],\n");
						jsBuffer.append("            title: 'Cursos'\n");
						jsBuffer.append("        }],\n");
						jsBuffer.append("        series: [{\n");
						jsBuffer.append("            type: 'column',\n");
						jsBuffer.append("            axis: 'left',\n");
						jsBuffer.append("            gutter: 40,\n");
						jsBuffer.append("            xField: 'key',\n");
						jsBuffer.append("            yField: ['percent_pea','percent_ped'],\n");
						jsBuffer.append("            title: ['PEA-E','PEA-D'],\n");
						jsBuffer.append("            tips: {\n");
						jsBuffer.append("                trackMouse: true,\n");
						jsBuffer.append("                width: 350,\n");
						jsBuffer.append("                height: 75,\n");
						jsBuffer.append("                renderer: function(storeItem, item) {\n");
						// item.value[1] is the y value of the hovered column, so the tooltip shows
						// that column's percentage formatted as 0.00.
						jsBuffer.append("                    var v = String(item.value[1]);\n");
						jsBuffer.append("                    var formater = Ext.util.Format.numberRenderer('0.00');\n");
						jsBuffer.append("                    this.setTitle(storeItem.get('desc') + ' (' + storeItem.get('key') + ')<br/>Total de respostas: ' + formater(v) + '%');\n");
						jsBuffer.append("                }\n");
						jsBuffer.append("            },\n");
						jsBuffer.append("            label: {\n");
						jsBuffer.append("                display: 'outside',\n");
						jsBuffer.append("                'text-anchor': 'middle',\n");
						jsBuffer.append("                field: ['percent_pea','percent_ped'],\n");
						jsBuffer.append("                renderer: function(v) {\n");
						jsBuffer.append("                    var formater = Ext.util.Format.numberRenderer('0.00');\n");
						jsBuffer.append("                    return formater(v) + '%';\n");
						jsBuffer.append("                },\n");
						jsBuffer.append(" orientation: 'vertical',\n");
						jsBuffer.append("                color: '#fff'\n");
						jsBuffer.append("            }\n");
						jsBuffer.append("        }]},{\n");
						jsBuffer.append("           xtype: 'container',\n");
						jsBuffer.append("           region: 'south',\n");
						jsBuffer.append("           border: false,\n");
						jsBuffer.append("           region: 'south',\n");
						jsBuffer.append("           html: '<span class=\"bold\" style=\"padding: 0 10px 0 10px;\"><sup>*</sup> Para informação mais detalhada coloque o cursor em cima das barras do gráfico</span>'\n");
						jsBuffer.append("        }]});\n");
						// The institution chart takes the same component id and target div as the
						// line chart. Only one branch runs per request, so the id is not used
						// twice on a page.
						jsBuffer.append("Ext.create('Ext.panel.Panel', {\n");
						jsBuffer.append("    id: 'surveyMonitorCmp',\n");
						jsBuffer.append("    width: dif.getMobileScreenPossibleWidth(1000,'90vw'),\n");
						jsBuffer.append("    height: 350,\n");
						jsBuffer.append("    layout : 'fit',\n");
						jsBuffer.append("    border : false,\n");
						jsBuffer.append("    items: [{\n");
						jsBuffer.append("        xtype: 'chart',\n");
						jsBuffer.append("        animate : true,\n");
						jsBuffer.append("        shadow : true,\n");
						jsBuffer.append("        fill : 'none',\n");
						jsBuffer.append("        legend : {position:'right',boxStroke:'none',boxFill:'none'},\n");
						jsBuffer.append("        store : Ext.create('dif.ui.ChartStore', {\n");
						// The institution endpoint returns rows with id, key, desc, percent_pea
						// and percent_ped. The listener and tooltips below read those fields from
						// each record.
						jsBuffer.append("            url : 'ajax/ComQuestData/surveymonitordataualgtotals',\n");
						jsBuffer.append("            convertValuesToInt : false,\n");
						jsBuffer.append("            valueFields : 'percent_pea,percent_ped' }),\n");
						jsBuffer.append("        axes: [{\n");
						jsBuffer.append("            type: 'Numeric',\n");
						jsBuffer.append("            position: 'left',\n");
						jsBuffer.append("            maximum: 100,\n");
						jsBuffer.append("            fields: ['percent_pea','percent_ped'],\n");
						jsBuffer.append("            title: 'Participação (%)',\n");
						jsBuffer.append("            grid: true,\n");
						jsBuffer.append("            minimum: 0,\n");
						jsBuffer.append("            maximum: 100\n");
						jsBuffer.append("        }, {\n");
						jsBuffer.append("            type: 'Category',\n");
						jsBuffer.append("            position: 'bottom',\n");
						jsBuffer.append("            fields: ['key'],\n");
						jsBuffer.append("            title: 'Instituições'\n");
						jsBuffer.append("        }],\n");
						jsBuffer.append("        series: [{\n");
						jsBuffer.append("            type: 'column',\n");
						jsBuffer.append("            axis: 'left',\n");
						jsBuffer.append("            gutter: 40,\n");
						jsBuffer.append("            xField: 'key',\n");
						jsBuffer.append("            yField: ['percent_pea','percent_ped'],\n");
						jsBuffer.append("            title: ['PEA-E','PEA-D'],\n");
						jsBuffer.append("            tips: {\n");
						jsBuffer.append("                trackMouse: true,\n");
						jsBuffer.append("                width: 350,\n");
						jsBuffer.append("                height: 75,\n");
						jsBuffer.append("                renderer: function(storeItem, item) {\n");
						jsBuffer.append("                    var v = String(item.value[1]);\n");
						jsBuffer.append("                    var formater = Ext.util.Format.numberRenderer('0.00');\n");
						jsBuffer.append("                    this.setTitle(storeItem.get('desc') + ' (' + storeItem.get('key') + ')<br/>Total de respostas: ' + formater(v) + '%<br/><i>«Selecione para ver os resultados por curso da instituição»</i>');\n");
						jsBuffer.append("                }\n");
						jsBuffer.append("            },\n");
						jsBuffer.append("            label: {\n");
						jsBuffer.append("                display: 'outside',\n");
						jsBuffer.append("                'text-anchor': 'middle',\n");
						jsBuffer.append("                field: ['percent_pea','percent_ped'],\n");
						jsBuffer.append("                renderer: function(v) {\n");
						jsBuffer.append("                    var formater = Ext.util.Format.numberRenderer('0.00');\n");
						jsBuffer.append("                    return formater(v) + '%';\n");
						jsBuffer.append("                },\n");
						jsBuffer.append("                orientation: 'horizontal',\n");
						jsBuffer.append("                color: '#fff'\n");
						jsBuffer.append("            },\n");
						jsBuffer.append("            listeners: {\n");
						// On mouse-up over a column, the listener retitles the window, points the
						// course store at the clicked institution's id, reloads it and shows the
						// window. The store is shared, so each click replaces the previous
						// institution's data.
						jsBuffer.append("                'itemmouseup': function(e){\n");
						jsBuffer.append("                    var window = Ext.getCmp('surveyMonitorWindow');\n");
						jsBuffer.append("                    var chart = window.down('chart');\n");
						jsBuffer.append("                    Ext.getCmp('surveyMonitorWindowTitlePanel').update(\n");
						jsBuffer.append("                        e.storeItem.data.desc +\n");
						jsBuffer.append("                        ' (' + e.storeItem.data.key + ')');\n");
						jsBuffer.append("                    chart.getStore().getProxy().extraParams = {\n");
						jsBuffer.append("                        cd_instituic: e.storeItem.data.id};\n");
						jsBuffer.append("                    chart.getStore().load();\n");
						jsBuffer.append("                    window.show();\n");
						jsBuffer.append("                },\n");
						jsBuffer.append("            }\n");
						jsBuffer.append("        }]}],\n");
						jsBuffer.append("    renderTo: 'surveyMonitor'});\n");
						getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, jsBuffer.toString()));
					}
				}
			}
			
		} catch(Exception e) {
			
			// The error is logged with the DIF request and not rethrown, so the rest of the page
			// still renders. Any HTML already printed by this tag stays in the output.
			new BusinessException("Error generating the Open surveys chart", e).addToExceptionContext("Request", getDIFRequest()).log(LogLevel.ERROR);
			
		}
		
	}

}
