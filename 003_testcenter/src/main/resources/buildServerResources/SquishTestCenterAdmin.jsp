<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Admin page: the server-wide base URL and upload token, posted to TestCenterSettingsController. --%>
<form method="post" action="<%= request.getContextPath() %>/testcenter/adminSettings.html">
  <input type="hidden" name="publicKey" value="${testCenterSettings.hexEncodedPublicKey}"/>
  <p><label for="baseUrl">Squish Test Center Url</label>
     <input type="text" id="baseUrl" name="baseUrl" value="${testCenterSettings.baseUrl}"/></p>
  <p><label for="uploadToken">Upload Token</label>
     <input type="password" id="uploadToken" name="uploadToken" value="${testCenterSettings.uploadToken}"/></p>
  <button type="submit" name="submitSettings" value="testConnection">Test connection</button>
  <button type="submit" name="submitSettings" value="store">Save</button>
</form>
