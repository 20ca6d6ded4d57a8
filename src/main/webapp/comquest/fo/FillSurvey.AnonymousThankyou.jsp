<%-- Thank-you page after sending a survey reached by an e-mailed link or a public link. --%>
<%@ include file="FillSurvey.header.jsp" %>
<div class="thankyou">${stageResults.thankYouMessage}</div>
</body>
</html>
