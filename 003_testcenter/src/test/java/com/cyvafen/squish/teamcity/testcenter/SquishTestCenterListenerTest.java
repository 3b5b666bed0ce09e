/*
 * Runs the plugin's before-build-finish handling against a ResultsServer on a free local port and
 * checks what it uploads, logs and writes. Each test starts a fresh plugin context in a temporary
 * data folder and stores the server URL and token through TestCenterAdminSettings. It then writes
 * report folders into an artifacts folder and fires the event for a build whose features name
 * result directories. The outcome is read back from the server's batch listing, its storage
 * folder, the build log and the stc_link.html file written into the artifacts.
 */
package com.cyvafen.squish.teamcity.testcenter;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.SBuildFeatureDescriptor;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.SBuildType;
import jetbrains.buildServer.serverSide.SRunningBuild;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.zeroturnaround.zip.ZipUtil;

import com.sun.net.httpserver.HttpServer;

import testcenterserver.ResultsServer;

public class SquishTestCenterListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ResultsServer resultsServer;
    private File serverDir;
    private ConfigurableApplicationContext plugin;
    private TestCenterAdminSettings settings;
    private File artifacts;

    @Before
    public void setUp() throws IOException {
        serverDir = tmp.newFolder("server");
        // Port 0 lets the server pick any free port, which is read back with getPort; "secret" is
        // the upload token it accepts.
        resultsServer = new ResultsServer(0, "secret", serverDir);
        plugin = TestCenterExample.startPlugin(tmp.newFolder("data"));
        artifacts = tmp.newFolder("artifacts");
        // The settings must be stored before any build finishes, because the upload reads its URL
        // and token from them.
        configure("http://localhost:" + resultsServer.getPort(), "secret");
    }

    @After
    public void tearDown() {
        plugin.close();
        resultsServer.stop();
    }

    /**
     * The plugin's own settings bean is changed and also saved to its properties file, so the
     * listener sees the new values.
     */
    private void configure(String baseUrl, String uploadToken) throws IOException {
        settings = plugin.getBean(TestCenterAdminSettings.class);
        settings.setBaseUrl(baseUrl);
        settings.setUploadToken(uploadToken);
        settings.saveProperties();
    }

    /**
     * Each suite gets the folder results/<suite> holding a report.xml, so the result directory
     * "results" holds one folder per suite.
     */
    private void writeResults(String... suites) throws IOException {
        for (String suite : suites) {
            File dir = new File(artifacts, "results/" + suite);
            dir.mkdirs();
            Files.writeString(new File(dir, "report.xml").toPath(), "<report suite=\"" + suite + "\"/>");
        }
    }

    /** Finishes a build with one feature for each result directory; returns its build log. */
    private List<String> finishBuild(String... resultDirectories) {
        List<SBuildFeatureDescriptor> features = new ArrayList<>();
        for (String resultDirectory : resultDirectories) {
            features.add(new SBuildFeatureDescriptor("SquishTestCenter-BuildFeature",
                    Map.of("stc_project", "demo", "stc_batch", "build %build.number%",
                           "stc_labels", " nightly , %os% ", "stc_result_files", resultDirectory)));
        }
        SRunningBuild build = new SRunningBuild(new SBuildType(features), artifacts,
                Map.of("build.number", "7", "os", "linux"));
        plugin.getBean(SBuildServer.class).fireBeforeBuildFinish(build);
        return build.getBuildLog().getMessages();
    }

    private String link() throws IOException {
        return Files.readString(new File(artifacts, "stc_link.html").toPath());
    }

    @Test
    public void uploadsEachResultFolderToTheBatch() throws Exception {
        writeResults("suite_a", "suite_b");
        finishBuild("results");
        // The space in "build 7" appears as + in the batch URL.
        String batchUrl = "http://localhost:" + resultsServer.getPort() + "/batch/demo/build+7";
        assertTrue(link().startsWith("<A HREF=\"" + batchUrl + "\""));
        String listing = new String(new URL(batchUrl).openStream().readAllBytes(), ISO_8859_1);
        // Each suite folder arrives as its own zip, result_0.zip and result_1.zip, under upload 1
        // of the batch.
        assertTrue(listing, listing.startsWith("project: demo\nbatch: build 7\n1/labels.txt: nightly, linux\n"));
        assertTrue(listing.contains("1/result/result_0.zip: ") && listing.contains("1/result/result_1.zip: "));
        // The server stores uploads under project/batch/1/result, and each zip holds report.xml at
        // its root.
        assertTrue(ZipUtil.containsEntry(new File(serverDir, "demo/build+7/1/result/result_1.zip"), "report.xml"));
    }

    @Test
    public void skipsAMissingResultFolderOrOneOutsideTheArtifacts() throws IOException {
        tmp.newFolder("outside");
        // "missing" does not exist, and "../outside" resolves to a folder beside the artifacts.
        // Each is logged as its own error, no upload happens and no link file is written.
        List<String> log = finishBuild("missing", "../outside");
        assertTrue(log.contains("[ERROR] [SquishTestCenter] Result directory does not exist"));
        assertTrue(log.contains("[ERROR] [SquishTestCenter] Result directory must be located inside the artifacts directory"));
        assertFalse(new File(artifacts, "stc_link.html").exists());
    }

    @Test
    public void logsARefusedOrImpossibleUpload() throws IOException {
        writeResults("suite_a");
        // A wrong token makes the server answer 401. The last log line reports that code, and the
        // link file is still written, with "null" as its target.
        configure("http://localhost:" + resultsServer.getPort(), "wrong");
        List<String> log = finishBuild("results");
        assertTrue(log.get(log.size() - 1).startsWith(
                "[ERROR] Squish Test Center upload failed: Unexpected response code from Squish Test Center: 401"));
        assertTrue(link().startsWith("<A HREF=\"null\""));
        // An empty base URL fails before any answer arrives, which is logged as an IO error.
        configure("", "secret");
        log = finishBuild("results");
        assertTrue(log.get(log.size() - 1).startsWith("[ERROR] Squish Test Center upload failed: Unexpected IO Error"));
    }

    @Test
    public void retriesTheUploadWhileTheServerIsBusy() throws IOException {
        List<String> bodies = new ArrayList<>();
        // A hand-made server on the loopback address answers the first import with 503 and every
        // later one with 200. Each reply carries a JSON batch URL.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/upload/v1/import", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
            byte[] reply = "{\"imports\":[{\"batch\":\"http://localhost/batch/b\"}]}".getBytes(ISO_8859_1);
            exchange.sendResponseHeaders(bodies.size() == 1 ? 503 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        busy.start();
        try {
            configure("http://localhost:" + busy.getAddress().getPort(), "secret");
            writeResults("suite_a");
            finishBuild("results");
        } finally {
            busy.stop(0);
        }
        // Two requests mean exactly one retry after the 503. The retried body still carries
        // result_0.zip, and the link uses the batch URL from the JSON reply.
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(1).contains("filename=\"result_0.zip\""));
        assertTrue(link().startsWith("<A HREF=\"http://localhost/batch/b\""));
    }
}
