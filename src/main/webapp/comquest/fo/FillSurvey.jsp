<%-- The survey form of an instance (FillSurveyEmbeded): status, section, the CustomForm tag and the buttons whose labels the stage compares. --%>
<%@ include file="FillSurvey.header.jsp" %>
<% pt.bratevex.comquest.entities.frontoffice.AbstractFillSurvey fill = (pt.bratevex.comquest.entities.frontoffice.AbstractFillSurvey) request.getAttribute("stage");
Object section = ((Map<?, ?>) request.getAttribute("stageResults")).get("sectionIndex"); %>
<p class="status">${stage.surveyStatus}</p>
<p class="profile">${stageResults.businessProfileName}</p>
<% if (section != null) { %>
<h2>${stageResults.sectionIndex} / ${stageResults.sectionTotal}: ${stageResults.sectionTitle}</h2>
<h3>${stageResults.sectionSubTitle}</h3>
<% } %>
<div class="description">${stageResults.description}</div>
<cq:SurveyInstanceContribs instance="${stage.surveyInstance}"/>
<cq:CustomForm name="survey" readonly="<%= fill.isReadonly() %>" nextElementID="nextPage" previousElementID="previousPage" finishElementIDs="sendButton">
<input type="hidden" name="id" value="${stage.fillSession.mainSurveyInstance.id}"/>
<input type="hidden" name="securityKey" value="<%= h(request.getParameter("securityKey")) %>"/>
<input type="hidden" name="welcomeViewed" value="true"/>
<div class="buttons">
<% if (fill.getHasPages()) { %><span><button type="button" id="previousPage" onclick="surveyPreviousPage()">&lt;</button></span><span><button type="button" id="nextPage" onclick="surveyNextPage()">&gt;</button></span><% } %>
<% if (!fill.isReadonly()) { %>
<input type="submit" name="submitAction" value="${messages.save}" title="${empty param.securityKey ? '' : messages.anonymousSaveWarning}"/>
<% if (section instanceof Integer && (Integer) section > 1) { %><input type="submit" name="submitAction" value="${messages.previousSection}"/><% } %>
<span><input type="submit" id="sendButton" class="${stageResults.submitClass}" name="submitAction" data-warning="${messages.closeWarning}" onclick="return confirm(this.dataset.warning)"
	value="${empty param.securityKey and not stage.publicSurvey ? messages.closeSurvey : messages.sendSurvey}"/></span>
<% } %>
</div>
</cq:CustomForm>
<% if (((Map<?, ?>) request.getAttribute("stageResults")).get("returnStage") != null) { %><p><a class="return" href="page?stage=${stageResults.returnStage}&amp;${stageResults.returnStageParams}">${messages.back}</a></p><% } %>
</body>
</html>
