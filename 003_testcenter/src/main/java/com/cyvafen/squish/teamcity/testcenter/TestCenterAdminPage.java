/*
 * Adds an admin tab for the test center settings under the Integrations group, shown only to users
 * allowed to change server settings. The constructor sets the plugin name, include JSP, tab title
 * and position, then registers the page. fillModel gives the JSP a TestCenterSettingsBean built
 * from the current base URL and upload token, together with the plugin's resource path.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.admin.AdminPage;
import jetbrains.buildServer.log.Loggers;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.PositionConstraint;

import org.jetbrains.annotations.NotNull;

public class TestCenterAdminPage extends AdminPage {

    private static final String PAGE = "SquishTestCenterAdmin.jsp";
    private static final String TAB_TITLE = "Squish Test Center";
    private final String jspHome;
    private TestCenterAdminSettings testCenterAdminSettings;

    public TestCenterAdminPage(@NotNull PagePlaces pagePlaces,
                               @NotNull PluginDescriptor descriptor,
                               TestCenterAdminSettings testCenterAdminSettings) {
        super(pagePlaces);
        this.testCenterAdminSettings = testCenterAdminSettings;
        setPluginName("testcenter");
        setIncludeUrl(descriptor.getPluginResourcesPath(PAGE));
        jspHome = descriptor.getPluginResourcesPath();
        setTabTitle(TAB_TITLE);
        // Empty after and before lists place the tab with no ordering constraint against other
        // admin tabs.
        ArrayList<String> after = new ArrayList<>();
        ArrayList<String> before = new ArrayList<>();
        setPosition(PositionConstraint.between(after, before));
        // Called after all setters, so the page is registered with its include URL, title and
        // position already set.
        register();
        Loggers.SERVER.info("Squish Test Center admin page registered");
    }

    @Override
    public void fillModel(@NotNull Map<String, Object> model, @NotNull HttpServletRequest request) {
        // Keeps the base class's model entries before adding this page's own.
        super.fillModel(model, request);
        model.put("testCenterSettings",
                  new TestCenterSettingsBean(testCenterAdminSettings.getBaseUrl(),
                          testCenterAdminSettings.getUploadToken()));
        model.put("jspHome", jspHome);
    }

    @Override
    public boolean isAvailable(@NotNull HttpServletRequest request) {
        // Both the base availability check and the global CHANGE_SERVER_SETTINGS permission must
        // pass.
        return super.isAvailable(request) && checkHasGlobalPermission(request, Permission.CHANGE_SERVER_SETTINGS);
    }

    @NotNull
    @Override
    public String getGroup() {
        return "Integrations";
    }
}
