<%-- Shared top of the fill survey views (included): page set-up, title and the stage's result messages. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" session="false" import="java.util.List,java.util.Map" %>
<%@ taglib uri="/WEB-INF/comquest.tld" prefix="cq" %>
<%! static String h(Object text) { return text == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(text.toString()); } %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${empty stageResults.title ? messages.title : stageResults.title}</title>
<style>
body { font-family: sans-serif; max-width: 900px; margin: 1em auto; }
.message { border: 1px solid #999; padding: .5em; margin: .5em 0; } .message.warn, .message.error { border-color: #c00; }
.difField { margin: .8em 0; } .difField > label:first-child, .difFormText h4 { display: block; font-weight: bold; margin: 0 0 .2em; } .fieldError { color: #c00; }
.wizardStepTitle.current { font-weight: bold; } .radioOption { margin-right: 1em; }
.buttons { margin-top: 1.5em; } .buttons input, .buttons button { margin-right: .5em; } .isDisabled { opacity: .4; pointer-events: none; }
</style>
</head>
<body>
<h1>${empty stageResults.title ? messages.title : stageResults.title}</h1>
<% List<Map<String, Object>> resultMessages = (List<Map<String, Object>>) request.getAttribute("resultMessages");
if (resultMessages != null)
	for (Map<String, Object> message : resultMessages) { %>
<div class="message <%= h(message.get("type")) %>"><b><%= message.get("title") == null ? "" : message.get("title") %></b> <%= message.get("text") == null ? "" : message.get("text") %></div>
<% } %>
