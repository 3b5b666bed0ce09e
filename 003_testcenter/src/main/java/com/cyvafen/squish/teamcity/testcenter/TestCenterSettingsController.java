/*
 * Handles the admin settings form posted to /testcenter/adminSettings.html and answers 403 to any
 * user without global CHANGE_SERVER_SETTINGS. A post with an action parameter just saves the
 * current settings. Otherwise the form is bound onto a bean seeded with the stored URL and token,
 * and submitSettings selects one of three paths: keep the edit in the session, test the
 * connection, or store the values and redirect to the admin tab. Testing and storing happen only
 * when validation finds both fields non-blank, and GET requests produce no view.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.BaseFormXmlController;
import jetbrains.buildServer.controllers.FormUtil;
import jetbrains.buildServer.controllers.PublicKeyUtil;
import jetbrains.buildServer.controllers.XmlResponseUtil;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.web.openapi.WebControllerManager;
import jetbrains.buildServer.web.util.SessionUser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

public class TestCenterSettingsController extends BaseFormXmlController {
    private static final String CONTROLLER_PATH = "/testcenter/adminSettings.html";
    private static final String PLUGIN_NAME = "testcenter";
    /**
     * Written as the test result when the hello endpoint answers 200.
     */
    public static final String TEST_COMPLETED_SUCCESSFULLY = "Test completed successfully";

    private TestCenterAdminSettings testCenterAdminSettings;

    public TestCenterSettingsController(@NotNull SBuildServer server,
                                     @NotNull WebControllerManager webControllerManager,
                                     TestCenterAdminSettings testCenterAdminSettings)
    {
        this.testCenterAdminSettings = testCenterAdminSettings;
        // Registration makes this controller receive requests on CONTROLLER_PATH.
        webControllerManager.registerController(CONTROLLER_PATH, this);
    }

    @Nullable
    @Override
    protected ModelAndView doGet(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response)
    {
        return null;
    }

    @Override
    protected void doPost(@NotNull HttpServletRequest request,
                          @NotNull HttpServletResponse response,
                          @NotNull Element xmlResponse)
    {
        SUser user = SessionUser.getUser(request);
        // Checked first, so nothing is read or saved for a user without the permission.
        if (user == null || !user.isPermissionGrantedGlobally(Permission.CHANGE_SERVER_SETTINGS)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String action = request.getParameter("action");
        // Any non-null action value saves the current settings and returns without writing to the
        // XML response.
        if(action != null) {
                try {
                    testCenterAdminSettings.saveProperties();
                } catch (IOException e) {
                }
                return;

        }
        // An expired public key ends the request with an error in the response before the form is
        // bound.
        if (PublicKeyUtil.isPublicKeyExpired(request)) {
            PublicKeyUtil.writePublicKeyExpiredError(xmlResponse);
            return;
        }

        // The bean is seeded from the stored settings before the request values are bound onto it.
        TestCenterSettingsBean bean = new TestCenterSettingsBean(
                testCenterAdminSettings.getBaseUrl(), 
                testCenterAdminSettings.getUploadToken());
        FormUtil.bindFromRequest(request, bean);
        final String submitSettings = request.getParameter("submitSettings");
        // storeInSession only reports whether the form differs from its remembered state; it skips
        // validation.
        if(submitSettings.equals("storeInSession")) {
            XmlResponseUtil.writeFormModifiedIfNeeded(xmlResponse, bean);
        } else {
            // Errors are written to the response on every non-session path, including the empty
            // set after a successful test or store.
            ActionErrors errors = validate(bean);
            if (errors.hasNoErrors()) {
                // The connection test uses the submitted values, not the stored ones, so a URL can
                // be tried before it is saved.
                if (submitSettings.equals("testConnection")) {
                    String testResult = handleTestNotification(bean);
                    XmlResponseUtil.writeTestResult(xmlResponse, testResult);
                } else if (submitSettings.equals("store")) {
                        try {
                            testCenterAdminSettings.setBaseUrl(bean.getBaseUrl());
                            testCenterAdminSettings.setUploadToken(bean.getUploadToken());
                            testCenterAdminSettings.saveProperties();
                        } catch (IOException e){
                        }
                    // Drops the form beans kept in the session, so no edited copy outlives the
                    // save.
                    FormUtil.removeAllFromSession(request.getSession(), bean.getClass());
                    writeRedirect(xmlResponse,
                    request.getContextPath() + "/admin/admin.html?item=" + PLUGIN_NAME);
                }
            }
            writeErrors(xmlResponse, errors);
        }
    }

    /**
     * Blank means null, empty or whitespace only; each failing field adds its own keyed error.
     */
    private ActionErrors validate(@NotNull TestCenterSettingsBean settings) {
        ActionErrors errors = new ActionErrors();
        if (StringUtil.isEmptyOrSpaces(settings.getBaseUrl())) {
            errors.addError("emptyBaseUrl", "Squish Test Center Url must not be empty");
        }

        if (StringUtil.isEmptyOrSpaces(settings.getUploadToken())) {
            errors.addError("emptyUploadToken", "Upload Token must not be empty");
        }
        return errors;
    }

    /**
     * Sends GET to the base URL plus /upload/hello with an Authorization header of the form "Token
     * <upload token>". The path is appended as is, so a base URL ending in / gives //upload/hello.
     * Returns the success message on 200, otherwise the code and reason, such as "401
     * Unauthorized". Any exception, including one from an invalid URL, yields its message.
     */
    private String handleTestNotification(TestCenterSettingsBean sandboxBean)
    {
        CloseableHttpClient httpClient = HttpClients.custom().build();
        try {
            String serverUrl = sandboxBean.getBaseUrl();
            HttpGet httpGet = new HttpGet(serverUrl + "/upload/hello");

            httpGet.addHeader("Authorization", "Token " + sandboxBean.getUploadToken());

            HttpResponse httpResponse = httpClient.execute(httpGet);
            int code = httpResponse.getStatusLine().getStatusCode();
            String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
            if (code == 200) {
                return TEST_COMPLETED_SUCCESSFULLY;
            } else {
                return String.valueOf(code) + " " + reasonPhrase;
            }

        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
