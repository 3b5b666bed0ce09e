// Stand-in for TeamCity's admin page extension (the host program can't be had): a tab of the
// server's administration pages, shown to users whose roles hold the permission it checks.
package jetbrains.buildServer.controllers.admin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PositionConstraint;
import jetbrains.buildServer.web.util.SessionUser;

public abstract class AdminPage {
    private final PagePlaces pagePlaces;
    private String pluginName;
    private String includeUrl;
    private String tabTitle;
    private PositionConstraint position;

    protected AdminPage(PagePlaces pagePlaces) {
        this.pagePlaces = pagePlaces;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public void setIncludeUrl(String includeUrl) {
        this.includeUrl = includeUrl;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public void setPosition(PositionConstraint position) {
        this.position = position;
    }

    public void register() {
        pagePlaces.register(this);
    }

    public void fillModel(Map<String, Object> model, HttpServletRequest request) {
    }

    public boolean isAvailable(HttpServletRequest request) {
        return true;
    }

    protected boolean checkHasGlobalPermission(HttpServletRequest request, Permission permission) {
        SUser user = SessionUser.getUser(request);
        return user != null && user.isPermissionGrantedGlobally(permission);
    }

    public abstract String getGroup();
}
