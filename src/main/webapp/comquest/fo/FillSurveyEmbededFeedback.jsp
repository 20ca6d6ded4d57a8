<%-- Closing page of the embedded filling (FillSurveyEmbededFeedbackAndExit): the messages carried over by the redirect. --%>
<%@ include file="FillSurvey.header.jsp" %>
<p class="feedback">${messages.feedback}</p>
</body>
</html>
