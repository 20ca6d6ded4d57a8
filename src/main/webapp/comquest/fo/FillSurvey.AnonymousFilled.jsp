<%-- Shown when an instance can no longer be filled (already sent, closed, or its survey is inactive): nothing was saved. --%>
<%@ include file="FillSurvey.header.jsp" %>
<p class="filled">${messages.alreadyAnswered}</p>
</body>
</html>
