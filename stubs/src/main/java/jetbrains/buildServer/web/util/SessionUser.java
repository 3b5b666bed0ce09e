// Stand-in for TeamCity's session user lookup (the host program can't be had): the request's
// logged-in user, whose roles are the permissions it holds (the admin page stand-in checks them here).
package jetbrains.buildServer.web.util;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.users.SUser;

public class SessionUser {
    public static SUser getUser(HttpServletRequest request) {
        if (request.getUserPrincipal() == null) {
            return null;
        }
        return permission -> request.isUserInRole(permission.name());
    }
}
