<%-- Welcome page of an e-mailed link (securityKey): the survey's texts and the link that opens the form. --%>
<%@ include file="FillSurvey.header.jsp" %>
<div class="description">${stageResults.description}</div>
<div class="welcome">${stageResults.welcomeText}</div>
<% if (((pt.bratevex.comquest.entities.frontoffice.AbstractFillSurvey) request.getAttribute("stage")).isAnswered()) { %>
<p class="answered">${messages.alreadyAnswered}</p>
<% } else { %>
<p><a class="start" href="page?stage=${stage.context.stage}&amp;id=${stage.fillSession.mainSurveyInstance.id}&amp;securityKey=${stage.encodedSecurityKey}&amp;welcomeViewed=true">${messages.start}</a></p>
<% } %>
</body>
</html>
