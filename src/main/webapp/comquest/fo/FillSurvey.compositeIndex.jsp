<%-- Index of a composite survey: its sections with their states, and the link to the next pending section. --%>
<%@ include file="FillSurvey.header.jsp" %>
<%@ page import="pt.bratevex.comquest.model.data.SurveyInstance" %>
<div class="description">${stageResults.description}</div>
<div class="welcome">${stageResults.welcomeText}</div>
<h2>${messages.sections}</h2>
<ol class="sections">
<% for (SurveyInstance child : ((pt.bratevex.comquest.entities.frontoffice.AbstractFillSurvey) request.getAttribute("stage")).getFillSession().getChildSurveyInstances()) { %>
<li><%= h(child.getSurvey().getTitle()) %><%= child.getTitle() == null ? "" : " | " + h(child.getTitle()) %>: <%= h(child.getSurveyState().getKeyword()) %></li>
<% } %>
</ol>
<p><a class="next" href="page?stage=${stage.context.stage}&amp;id=${stage.fillSession.mainSurveyInstance.id}&amp;securityKey=${stage.encodedSecurityKey}&amp;welcomeViewed=true&amp;nextSurvey=true">${messages.nextSection}</a></p>
</body>
</html>
