<%-- View of the framework's Home stage: the user and the result messages (e.g. a warning carried over a redirect). --%>
<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,
	org.apache.commons.lang.StringEscapeUtils,
	pt.bratevex.dif.controller.interfaces.IDIFContext" %>
<%
	IDIFContext ctx = (IDIFContext) request.getAttribute("dif.context");
	List<?> messages = (List<?>) request.getAttribute("resultMessages");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Home</title></head>
<body>
<h1>Home</h1>
<p>User: <%= ctx.getSession().isLogged() ? StringEscapeUtils.escapeHtml(ctx.getSession().getUser().getName()) : "anonymous" %></p>
<% for (Object m : messages) { Map<?, ?> message = (Map<?, ?>) m; %>
<div class="message <%= message.get("type") %>"><b><%= StringEscapeUtils.escapeHtml(String.valueOf(message.get("title"))) %></b>
	<%= StringEscapeUtils.escapeHtml(String.valueOf(message.get("text"))) %></div>
<% } %>
</body>
</html>
