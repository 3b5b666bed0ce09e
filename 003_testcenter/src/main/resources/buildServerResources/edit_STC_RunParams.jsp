<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Runner settings, validated by SquishTestCenterRunType. --%>
<table>
  <tr><th>Project</th>
      <td><input type="text" name="prop:testcenter.project" value="${propertiesBean.properties['testcenter.project']}"/></td></tr>
  <tr><th>Batch</th>
      <td><input type="text" name="prop:testcenter.batch" value="${propertiesBean.properties['testcenter.batch']}"/></td></tr>
  <tr><th>Labels</th>
      <td><input type="text" name="prop:testcenter.labels" value="${propertiesBean.properties['testcenter.labels']}"/></td></tr>
</table>
