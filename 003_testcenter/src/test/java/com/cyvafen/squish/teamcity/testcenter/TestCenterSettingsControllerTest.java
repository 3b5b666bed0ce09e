/*
 * Posts the admin settings form to the controller at /testcenter/adminSettings.html and checks its
 * XML answers, its permission check and what it stores. The submitSettings parameter picks the
 * action: "testConnection" contacts a local ResultsServer with the given token, and "store"
 * validates the settings and then saves them. What was saved is read back through a new
 * TestCenterAdminSettings, which loads the properties file from the plugin's server paths.
 */
package com.cyvafen.squish.teamcity.testcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.serverSide.crypt.RSACipher;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import testcenterserver.ResultsServer;

public class TestCenterSettingsControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ResultsServer resultsServer;
    private ConfigurableApplicationContext plugin;

    @Before
    public void setUp() throws IOException {
        // The results server accepts only the token "secret", so the connection test can tell a
        // right token from a wrong one.
        resultsServer = new ResultsServer(0, "secret", tmp.newFolder("server"));
        plugin = TestCenterExample.startPlugin(tmp.newFolder("data"));
    }

    @After
    public void tearDown() {
        plugin.close();
        resultsServer.stop();
    }

    /** Posts the admin form as the admin page sends it for a user with the given roles. */
    private MockHttpServletResponse postAs(String submitSettings, String baseUrl, String uploadToken,
            String... roles) throws Exception {
        // The request carries a user principal, the given roles and the RSACipher public key in
        // hex, as the admin page sends it.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/testcenter/adminSettings.html");
        request.setUserPrincipal(() -> "user");
        for (String role : roles) {
            request.addUserRole(role);
        }
        request.addParameter("publicKey", RSACipher.getHexEncodedPublicKey());
        request.addParameter("submitSettings", submitSettings);
        request.addParameter("baseUrl", baseUrl);
        request.addParameter("uploadToken", uploadToken);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The controller is looked up by path in the WebControllerManager, where the plugin
        // registered it, and handles the request directly.
        plugin.getBean(WebControllerManager.class).getController("/testcenter/adminSettings.html")
                .handleRequest(request, response);
        return response;
    }

    /** Posts the admin form as an administrator; returns the XML answer. */
    private String post(String submitSettings, String baseUrl, String uploadToken) throws Exception {
        // CHANGE_SERVER_SETTINGS is the role given to the administrator here; the refusal test
        // posts with no roles at all.
        return postAs(submitSettings, baseUrl, uploadToken, "CHANGE_SERVER_SETTINGS").getContentAsString();
    }

    /**
     * A new instance reads the file on disk, so it shows what was saved rather than the plugin's
     * in-memory bean.
     */
    private TestCenterAdminSettings stored() {
        return new TestCenterAdminSettings(plugin.getBean(ServerPaths.class));
    }

    @Test
    public void testConnectionChecksTheUploadToken() throws Exception {
        String url = "http://localhost:" + resultsServer.getPort();
        assertTrue(post("testConnection", url, "secret").contains(
                "<testConnectionResult>Test completed successfully</testConnectionResult>"));
        // With the wrong token, the server's refusal comes back in the answer as "401
        // Unauthorized".
        assertTrue(post("testConnection", url, "wrong").contains(
                "<testConnectionResult>401 Unauthorized</testConnectionResult>"));
    }

    @Test
    public void storeSavesTheSettingsForTheNextStart() throws Exception {
        String reply = post("store", "http://localhost:8111", "secret");
        // A successful store answers with a redirect to the admin page item testcenter instead of
        // an error.
        assertTrue(reply.contains("<redirect>/admin/admin.html?item=testcenter</redirect>"));
        assertEquals("http://localhost:8111", stored().getBaseUrl());
        assertEquals("secret", stored().getUploadToken());
    }

    @Test
    public void userWithoutServerSettingsPermissionIsRefused() throws Exception {
        // A user without the role gets status 403, and nothing is saved, so the base URL keeps its
        // initial value of "".
        assertEquals(403, postAs("store", "http://localhost:8111", "secret").getStatus());
        assertEquals("", stored().getBaseUrl());
    }

    @Test
    public void emptyBaseUrlOrTokenIsRefused() throws Exception {
        // A base URL of one space counts as empty, just like the empty token. Both errors come
        // back in one answer, and nothing is saved.
        String reply = post("store", " ", "");
        assertTrue(reply.contains("<error id=\"emptyBaseUrl\">"));
        assertTrue(reply.contains("<error id=\"emptyUploadToken\">"));
        assertEquals("", stored().getBaseUrl());
    }
}
