<%-- Welcome page of a public survey: the survey's texts and the form "publicSurveyForm" asking the respondent's name and e-mail. --%>
<%@ include file="FillSurvey.header.jsp" %>
<div class="description">${stageResults.description}</div>
<div class="welcome">${stageResults.welcomeText}</div>
<cq:Form name="publicSurveyForm">
<input type="hidden" name="surveyID" value="${stage.surveyFromPublicIdentifier.id}"/>
<input type="hidden" name="welcomeViewed" value="true"/>
<div class="difField"><label for="name">${messages.name}</label><input type="text" id="name" name="name" value="<%= h(request.getParameter("name")) %>"/>
<span class="fieldError" id="nameError">${stage.parameterErrors.errors.name[0].message}</span></div>
<div class="difField"><label for="email">${messages.email}</label><input type="text" id="email" name="email" value="<%= h(request.getParameter("email")) %>"/>
<span class="fieldError" id="emailError">${stage.parameterErrors.errors.email[0].message}</span></div>
</cq:Form>
<div class="buttons"><input type="submit" form="publicSurveyForm" value="${messages.start}"/></div>
</body>
</html>
