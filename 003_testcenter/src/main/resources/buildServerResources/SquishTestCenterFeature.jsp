<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Build feature settings; the parameter names come from TestCenterFeatureBean. --%>
<jsp:useBean id="keys" class="com.cyvafen.squish.teamcity.testcenter.TestCenterFeatureBean"/>
<table>
  <tr><th>Project</th>
      <td><input type="text" name="prop:${keys.stcProject}" value="${propertiesBean.properties[keys.stcProject]}"/></td></tr>
  <tr><th>Batch</th>
      <td><input type="text" name="prop:${keys.stcBatch}" value="${propertiesBean.properties[keys.stcBatch]}"/></td></tr>
  <tr><th>Labels (comma separated)</th>
      <td><input type="text" name="prop:${keys.stcLabels}" value="${propertiesBean.properties[keys.stcLabels]}"/></td></tr>
  <tr><th>Result directory (in the artifacts)</th>
      <td><input type="text" name="prop:${keys.stcResultFiles}" value="${propertiesBean.properties[keys.stcResultFiles]}"/></td></tr>
</table>
