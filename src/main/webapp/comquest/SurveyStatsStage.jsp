<%-- View of SurveyStatsStage: the survey details the stage put in its results, and the figures of the
     dashboard's indicators, computed with the filters the stage gave in "indicatorParams". --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,
	org.apache.commons.lang.StringEscapeUtils,
	pt.bratevex.comquest.entities.SurveyStatsStage,
	pt.bratevex.dif.dataminer.definition.Area,
	pt.bratevex.dif.dataminer.definition.DashboardManager,
	pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.stats.IndicatorSQL,
	pt.bratevex.utils.common.CollectionUtils" %>
<%!
	static String h(Object value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml(value.toString());
	}
%>
<%
	Map<?, ?> results = (Map<?, ?>) request.getAttribute("stageResults");
	Map<String, String> filters = CollectionUtils.keyValueStringToMap((String) results.get("indicatorParams"));
	String[][] details = { { "Description", "description" }, { "State", "activeDesc" }, { "Mandatory", "mandatoryDesc" },
			{ "Instances", "total" }, { "Completed (filled, closed or cancelled)", "completed" }, { "Days", "totalDays" },
			{ "Days passed", "daysPassed" }, { "Days left", "daysLeft" } };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Survey statistics</title>
<style>
body { font-family: Arial, sans-serif; margin: 20px; color: #222; }
table { border-collapse: collapse; margin-bottom: 20px; }
th, td { border: 1px solid #ccc; padding: 4px 8px; text-align: left; }
td.num { text-align: right; }
.bar { background: #4a7ebb; height: 12px; }
</style>
</head>
<body>
<h1><%= results.get("title") == null ? "Survey statistics" : h(results.get("title")) %></h1>
<% if (results.get("id") == null) { %>
<p id="noSurvey">No survey chosen.</p>
<% } else { %>
<table id="surveyDetails">
<% for (String[] detail : details) if (results.get(detail[1]) != null) { %>
	<tr><th><%= detail[0] %></th><td id="<%= detail[1] %>"><%= h(results.get(detail[1])) %></td></tr>
<% } %>
</table>
<% } %>
<%
	for (Area area : DashboardManager.getInstance(SurveyStatsStage.SURVEY_STATS_PAGE_MANAGER_ID).getAreas())
		for (IndicatorSQL indicator : area.getIndicators()) {
			List<Map<String, Object>> rows = indicator.getData(filters);
			double max = 1;
			for (Map<String, Object> row : rows)
				max = Math.max(max, ((Number) row.get("value")).doubleValue());
%>
<h2><%= h(indicator.getTitle()) %></h2>
<table id="<%= indicator.getId() %>">
	<tr><th><%= h(indicator.getDescriptionTitle()) %></th><th><%= h(indicator.getyAxisTitle()) %></th><th></th></tr>
<% for (Map<String, Object> row : rows) { %>
	<tr><td><%= h(row.containsKey("desc") ? row.get("desc") : row.get("key")) %></td><td class="num"><%= row.get("value") %></td>
		<td><div class="bar" style="width:<%= Math.round(((Number) row.get("value")).doubleValue() * 300 / max) %>px"></div></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
