<%-- Example page for the back-office editor tags and the open-surveys monitor, made for pages outside
     this program. Open it as comquest/example/EditorTags.jsp?formID=<id>&targetID=<id>&surveyID=<id>;
     a tag whose value is missing shows its empty text. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://comquest/tags" prefix="cq" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><base href="${pageContext.request.contextPath}/"><title>ComQuest editor tags</title></head>
<body>
<h1>ComQuest editor tags</h1>
<cq:FormEditorField id="form" label="Form" formID="${param.formID}"/>
<cq:TargetEditorField id="target" label="Target" accountID="1" value="${param.targetID}" createNewTargets="true" deleteTargets="false" allowClear="true"/>
<cq:SurveyGeneratorsEditorField id="generators" label="Generators" surveyID="${param.surveyID}"/>
<cq:EmbededFormField id="embeded" surveyID="${param.surveyID}"/>
<cq:OpenSurveysProgress/>
</body>
</html>
