<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Runner settings, read only. --%>
<div>Project: <c:out value="${propertiesBean.properties['testcenter.project']}"/></div>
<div>Batch: <c:out value="${propertiesBean.properties['testcenter.batch']}"/></div>
<div>Labels: <c:out value="${propertiesBean.properties['testcenter.labels']}"/></div>
