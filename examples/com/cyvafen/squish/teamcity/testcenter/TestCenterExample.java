/*
 * Runs the Test Center plugin outside TeamCity. startPlugin builds a parent Spring context holding
 * the server beans and loads the plugin's bean file as a child of it. main then stores the
 * settings, writes a results folder, fires the before-build-finish event and prints the build log
 * and the link file. The tests use startPlugin as well, so its set of beans is also what they run
 * against. In main the order matters: settings are saved before the build finishes, and
 * stc_link.html is read only after the event has been handled.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.serverSide.SBuildFeatureDescriptor;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.SBuildType;
import jetbrains.buildServer.serverSide.SRunningBuild;
import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Plays TeamCity's part for the Test Center plugin: loads the plugin's bean file beside the
 * server's own beans, stores settings pointing at the results server on this machine (settings
 * testcenter.port and testcenter.token, as that server was started with), finishes a build whose
 * artifacts hold a results folder, and prints the build log and stc_link.html.
 */
public class TestCenterExample {

    /** The server's beans, and in a child context the plugin's beans as its bean file wires them. */
    public static ConfigurableApplicationContext startPlugin(File dataDirectory) {
        // Beans registered by class alone are created with their constructors. ServerPaths and
        // PluginDescriptor come from suppliers that pass in the data folder and the plugin name
        // "testcenter".
        GenericApplicationContext server = new GenericApplicationContext();
        server.registerBean(SBuildServer.class);
        server.registerBean(ServerPaths.class, () -> new ServerPaths(dataDirectory.getPath()));
        server.registerBean(PluginDescriptor.class, () -> new PluginDescriptor("testcenter"));
        server.registerBean(PagePlaces.class);
        server.registerBean(WebControllerManager.class);
        server.registerBean(RunTypeRegistry.class);
        // The parent must be refreshed before the child is built, because the child resolves its
        // references to server beans from it while starting.
        server.refresh();
        // This constructor loads and refreshes the child at once, so the plugin's beans can be
        // fetched as soon as it returns.
        return new ClassPathXmlApplicationContext(
                new String[] {"META-INF/build-server-plugin-testcenter.xml"}, server);
    }

    public static void main(String[] args) throws Exception {
        File data = Files.createTempDirectory("teamcity-data").toFile();
        ConfigurableApplicationContext plugin = startPlugin(data);
        // This is the same bean the plugin's listener reads, so saving it here configures the
        // upload.
        TestCenterAdminSettings settings = plugin.getBean(TestCenterAdminSettings.class);
        // Without -Dtestcenter.port and -Dtestcenter.token, port 8800 and the token "token" are
        // used.
        settings.setBaseUrl("http://localhost:" + System.getProperty("testcenter.port", "8800"));
        settings.setUploadToken(System.getProperty("testcenter.token", "token"));
        settings.saveProperties();

        File artifacts = new File(data, "artifacts");
        File result = new File(artifacts, "results/suite_demo");
        result.mkdirs();
        Files.writeString(new File(result, "results.xml").toPath(),
                "<report><test name=\"tst_demo\" result=\"PASS\"/></report>\n");

        // The parameter keys come from TestCenterFeatureBean, so they are the ones the feature
        // reads.
        TestCenterFeatureBean keys = plugin.getBean(TestCenterFeatureBean.class);
        Map<String, String> parameters = new HashMap<>();
        parameters.put(keys.getStcProject(), "demo");
        parameters.put(keys.getStcBatch(), "build %build.number%");
        // %teamcity.agent.name% is filled from the build parameters below, giving the labels
        // "example, agent-1".
        parameters.put(keys.getStcLabels(), "example, %teamcity.agent.name%");
        parameters.put(keys.getStcResultFiles(), "results");
        SBuildFeatureDescriptor feature = new SBuildFeatureDescriptor(
                plugin.getBean(TestCenterFeature.class).getType(), parameters);
        SRunningBuild build = new SRunningBuild(new SBuildType(List.of(feature)), artifacts,
                Map.of("build.number", String.valueOf(System.currentTimeMillis() / 1000),
                       "teamcity.agent.name", "agent-1"));
        plugin.getBean(SBuildServer.class).fireBeforeBuildFinish(build);

        System.out.println("Build log:");
        build.getBuildLog().getMessages().forEach(System.out::println);
        System.out.println("stc_link.html:");
        // The handler writes stc_link.html into the artifacts. If it did not, for example because
        // the result folder was rejected, readString throws here.
        System.out.println(Files.readString(new File(artifacts, "stc_link.html").toPath()));
        plugin.close();
    }
}
