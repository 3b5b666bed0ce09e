// Stand-in for TeamCity's server user (the host program can't be had): what its roles grant.
package jetbrains.buildServer.users;

import jetbrains.buildServer.serverSide.auth.Permission;

public interface SUser {
    boolean isPermissionGrantedGlobally(Permission permission);
}
