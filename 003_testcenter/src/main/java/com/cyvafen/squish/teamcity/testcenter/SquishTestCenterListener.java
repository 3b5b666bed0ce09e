/*
 * Uploads result directories to a Test Center server when a build that carries the matching build
 * feature is about to finish. The constructor registers the listener with the server. For each
 * matching feature, beforeBuildFinish resolves project, batch and labels, checks that the result
 * directory lies inside the artifacts directory, zips each subdirectory and passes the zips to
 * runUpload. runUpload reads the admin URL and token, drives the upload through labels, batch,
 * imported files and finish, and returns the result URL. beforeBuildFinish then writes that URL as
 * an HTML link file into the artifacts directory. runUpload writes to the buildLog field, so
 * beforeBuildFinish must assign it first.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.parameters.ProcessingResult;
import jetbrains.buildServer.parameters.ValueResolver;
import jetbrains.buildServer.serverSide.BuildServerAdapter;
import jetbrains.buildServer.serverSide.SBuildFeatureDescriptor;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.SBuildType;
import jetbrains.buildServer.serverSide.SRunningBuild;
import jetbrains.buildServer.serverSide.buildLog.BuildLog;
import jetbrains.buildServer.serverSide.buildLog.MessageAttrs;

import org.jetbrains.annotations.NotNull;

public class SquishTestCenterListener extends BuildServerAdapter {
    /**
     * Supplies the parameter key names, such as stc_project, under which the feature's settings
     * are read.
     */
    private final TestCenterFeatureBean myBean;
    /**
     * Holds the server-wide base URL and upload token; runUpload calls loadProperties on it before
     * each upload.
     */
    private final TestCenterAdminSettings myTestCenterAdminSettings;

    /**
     * Log of the build being finished. It is assigned in beforeBuildFinish for each matching
     * feature and read by runUpload, so it always refers to the most recent build handled.
     */
    private BuildLog buildLog;

    public SquishTestCenterListener(final SBuildServer server,
            @NotNull final TestCenterFeatureBean bean,
            @NotNull final TestCenterAdminSettings testCenterAdminSettings) {
        myBean = bean;
        myTestCenterAdminSettings = testCenterAdminSettings;
        // Registering here is what makes beforeBuildFinish get called for finishing builds.
        server.addListener(this);
    }

    /**
     * Returns the viewable URL as a string when finish succeeds. On a TestCenterUploadException it
     * writes the failure to the build log as an error and returns null. A malformed base URL
     * surfaces as URISyntaxException to the caller.
     */
    public String runUpload(@NotNull String project, @NotNull String batch,
            List<String> splitLabels, @NotNull List<File> resultPackages)
            throws IOException, URISyntaxException
    {
        String uploadResult = null;
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        final MessageAttrs msgAttrs = MessageAttrs.attrs();
        // Called before the getters below, so the URL and token they return come from this load.
        myTestCenterAdminSettings.loadProperties();
        String stcBaseUrl = myTestCenterAdminSettings.getBaseUrl();
        // A malformed base URL throws here, before anything is logged or uploaded.
        URI serverUri = new URI(stcBaseUrl);
        String stcUploadToken = myTestCenterAdminSettings.getUploadToken();
        String msg = MessageFormat
                .format("[SquishTestCenter][runUpload] Upload to {0}",
                        stcBaseUrl);
        buildLog.message(msg, Status.NORMAL, msgAttrs);
        final ServerLogger serverLogger = new ServerLogger();
        serverLogger.info(msg);
        TestCenterUpload testCenterUpload = new TestCenterUpload(serverUri,
                stcUploadToken, project, serverLogger);
        // Null means the feature had no labels key; labels are then left unset on the upload.
        if (splitLabels != null)
            testCenterUpload.setLabels(splitLabels);
        testCenterUpload.setBatch(batch);
        // Every zip passed in is imported before finish; an empty list still reaches finish.
        for (File resultPackage : resultPackages) {
            testCenterUpload.importFile(resultPackage);
        }
        try {
            serverLogger.info("[STC] Calling testCenterUpload.finish()");
            // finish yields the URL where the uploaded results can be viewed; that URL is both
            // logged and returned.
            URI url = testCenterUpload.finish();
            buildLog.message(
                    MessageFormat.format(
                            "Squish Test Center upload successful, viewable at {0}",
                            url), Status.NORMAL, msgAttrs);
            return url.toString();
        } catch (TestCenterUploadException tue) {
            msg = MessageFormat.format(
                    "Squish Test Center upload failed: {0}", tue.getMessage());
            buildLog.message(msg, Status.ERROR, msgAttrs);
        }
        return uploadResult;
    }

    /**
     * True when candidate, after both paths are made absolute and their . and .. segments
     * collapsed, starts with baseDir. For example, base /art with candidate /art/../etc normalizes
     * to /etc and is rejected. Path.startsWith compares whole name elements, so /artifacts2 does
     * not count as inside /art.
     */
    private static boolean isInsideDirectory(File baseDir, File candidate) {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path target = candidate.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    /**
     * Replaces the five HTML-special characters with entities. & goes first so the ampersands of
     * later entities are not escaped again: a<b becomes a&lt;b, not a&amp;lt;b. Null stays null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Expands build parameter references in text through the build's resolver and returns the
     * resolved string.
     */
    public String replaceBuildParamsInString(String text, ValueResolver valueResolver) {
        ProcessingResult processingResult = valueResolver.resolve(text);
        return processingResult.getResult();
    }
    
    /**
     * Runs for every finishing build but acts only on features of type
     * SquishTestCenter-BuildFeature, the type TestCenterFeature reports. A build may carry several
     * such features, and each is uploaded on its own. The method is synchronized because buildLog
     * is an instance field shared across builds.
     */
    public synchronized void beforeBuildFinish(SRunningBuild runningBuild) {

        SBuildType buildType = runningBuild.getBuildType();
        Collection<SBuildFeatureDescriptor> buildFeatures = buildType
                .getBuildFeatures();
        for (SBuildFeatureDescriptor feature : buildFeatures) {
            String featureType = feature.getType();
            if (featureType.equals("SquishTestCenter-BuildFeature")) {
                // Set per matching feature so that runUpload logs into this build.
                buildLog = runningBuild.getBuildLog();
                Calendar calendar = Calendar.getInstance();
                calendar.getTime();

                final MessageAttrs msgAttrs = MessageAttrs.attrs();
                Map<String, String> parameters = feature.getParameters();
                ValueResolver valueResolver = runningBuild.getValueResolver();
                
                // Feature parameters are keyed by the bean's names and may contain references that
                // the resolver expands.
                String stcProjectUnresolved = parameters.get(myBean
                        .getStcProject());
                String stcProject = replaceBuildParamsInString(stcProjectUnresolved, valueResolver);
                String stcBatch = parameters.get(myBean.getStcBatch());
                stcBatch = replaceBuildParamsInString(stcBatch, valueResolver);
                String msg = MessageFormat.format(
                        "[SquishTestCenter] Upload for project {0} and batch {1}", stcProject,
                        stcBatch);
                buildLog.message(msg, Status.NORMAL, msgAttrs);

                String stcLabels = null;
                String resultStcLabels = null;

                // Labels are optional; without the key, splitLabels stays null and no labels are
                // set.
                if (parameters.containsKey(myBean.getStcLabels())) {
                    stcLabels = parameters.get(myBean.getStcLabels());
                    
                    buildLog.message("[SquishTestCenter] Requested labels are: " + stcLabels, Status.NORMAL, msgAttrs);
                    resultStcLabels = replaceBuildParamsInString(stcLabels, valueResolver);
                    buildLog.message("[SquishTestCenter] Resolved labels are: " + resultStcLabels, Status.NORMAL, msgAttrs);
                }

                // Splits on commas with any surrounding whitespace: " a , b,c " trims to "a , b,c"
                // and gives [a, b, c]. An empty string gives a single empty label.
                List<String> splitLabels = (null == resultStcLabels) ? null
                        : Arrays.asList(resultStcLabels.trim().split("\\s*,\\s*"));
                String resultFilesPattern = parameters.get(myBean
                        .getStcResultFiles());
                buildLog.message("[SquishTestCenter] Result files pattern: " + resultFilesPattern, Status.NORMAL, msgAttrs);


                File baseDir = runningBuild.getArtifactsDirectory();
                // The pattern is treated as a directory path relative to the artifacts directory.
                File squishResultPath = new File(baseDir, resultFilesPattern);
                // Paths such as ../x that resolve outside the artifacts directory are rejected.
                // Only this feature is skipped, with an error; other features still run.
                if (!isInsideDirectory(baseDir, squishResultPath)) {
                    buildLog.message("[SquishTestCenter] Result directory must be located inside the artifacts directory", Status.ERROR, msgAttrs);
                    continue;
                }
                // A missing result directory likewise skips only this feature.
                if (!squishResultPath.isDirectory()) {
                    buildLog.message("[SquishTestCenter] Result directory does not exist", Status.ERROR, msgAttrs);
                    continue;
                }

                // Only immediate subdirectories are taken, and each one is packaged as one result.
                String[] results = squishResultPath.list(new FilenameFilter() {
                    public boolean accept(File current, String name) {
                        return new File(current, name).isDirectory();
                    }
                });

                List<File> resultsZipPackages = new ArrayList<>();
                for (int i=0; i<results.length; i++) {
                    buildLog.message("[SquishTestCenter] Results: " + results[i], Status.NORMAL, msgAttrs);
                    File resultDir = new File(squishResultPath, results[i]);
                    // Names follow the index, so the third subdirectory becomes result_2.zip. The
                    // order is whatever File.list returns, which is unspecified.
                    String zipFileName = "result_" + i + ".zip";
                    File resultsZipPackage = TestCenterUploadUtil.createResultsZipPackageWithName(baseDir, resultDir, zipFileName);
                    // Existence is checked on the returned file; a missing zip is logged and left
                    // out of the upload.
                    if (resultsZipPackage.exists()) {
                        buildLog.message("[SquishTestCenter] ZIP file " + zipFileName + " with results created successfully", Status.NORMAL, msgAttrs);
                        resultsZipPackages.add(resultsZipPackage);
                    } else {
                        buildLog.message("[SquishTestCenter] ZIP file with results not created", Status.ERROR, msgAttrs);
                    }
                }
                try {
                    String uploadResult = runUpload(stcProject, stcBatch, splitLabels, resultsZipPackages);
                    // The batch name is escaped before it goes into the anchor text; the link
                    // opens in a new window.
                    String fileContent = "<A HREF=\"" + uploadResult + "\" target=\"_blank\" >" + 
                            "Explore results in Squish Test Center for batch " + escapeHtml(stcBatch) + "</A>";
                    // Files.write replaces any earlier stc_link.html, so with several features the
                    // last one processed decides its content.
                    Files.write(Paths.get(baseDir.toString(), "stc_link.html"), fileContent.getBytes());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // The failure is reported in the build log, and the stack trace goes to
                    // standard error.
                    buildLog.message("[SquishTestCenter] IOException during uploding results. Check TeamCity server log for details", Status.ERROR, msgAttrs);
                    e.printStackTrace();
                }
            }
        }
    }
}
