package com.cyvafen.squish.teamcity.testcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jetbrains.buildServer.log.Loggers;
import jetbrains.buildServer.serverSide.ServerPaths;

import org.jetbrains.annotations.NotNull;

/**
 * Server-wide Test Center settings (base URL and upload token), one bean shared by the admin page,
 * the settings controller and the listener; stored as a properties file in the server's config
 * directory and loaded when created.
 */
public class TestCenterAdminSettings {
    private static final String SETTINGS_FILE = "squish-testcenter.properties";
    private static final String BASE_URL = "baseUrl";
    private static final String UPLOAD_TOKEN = "uploadToken";

    private final File settingsFile;
    /**
     * These stay empty until they are loaded or set; loadProperties also turns a missing key into
     * "".
     */
    private String baseUrl = "";
    private String uploadToken = "";

    public TestCenterAdminSettings(@NotNull ServerPaths serverPaths) {
        settingsFile = new File(serverPaths.getConfigDir(), SETTINGS_FILE);
        loadProperties();
    }

    /**
     * Reads the stored settings; while nothing is stored the current values stay.
     */
    public void loadProperties() {
        if (!settingsFile.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            properties.load(in);
        } catch (IOException e) {
            Loggers.SERVER.error("Cannot read " + settingsFile + ": " + e.getMessage());
            return;
        }
        // A key absent from the file clears its value rather than keeping the old one.
        baseUrl = properties.getProperty(BASE_URL, "");
        uploadToken = properties.getProperty(UPLOAD_TOKEN, "");
    }

    public void saveProperties() throws IOException {
        Properties properties = new Properties();
        // Properties rejects null values with a NullPointerException, so both fields must be
        // non-null before saving.
        properties.setProperty(BASE_URL, baseUrl);
        properties.setProperty(UPLOAD_TOKEN, uploadToken);
        // If the directory cannot be made, opening the stream below throws, and that IOException
        // reaches the caller.
        settingsFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            properties.store(out, null);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
}
