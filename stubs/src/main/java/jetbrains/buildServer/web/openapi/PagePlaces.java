// Stand-in for TeamCity's page places (the host program can't be had): keeps the registered admin
// pages.
package jetbrains.buildServer.web.openapi;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.controllers.admin.AdminPage;

public class PagePlaces {
    private final List<AdminPage> adminPages = new ArrayList<>();

    public void register(AdminPage page) {
        adminPages.add(page);
    }
}
