package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.runner.RunnerInfoAll;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds and runs "apk-tool" command lines, either synchronously to query package info or as a
 * started process that is returned to the caller.
 */
public class AndroidInstrumentator extends ProcessToolRunner {


    private static String getApkToolExecutable() throws FileNotFoundException {
        return Utils.getAbsolutePathOfSquishTool("apk-tool");
    }

    /**
     * @param androidSdk
     *            The Android SDK path with which instrumentation should be performed.
     * @param packageToInstrument
     *            The package name of the Android App that should be instrumented.
     * @return the package name reported by the tool, or the empty string if none was found
     */
    public static String getNewAutInfo(String androidSdk, String packageToInstrument) {

        String target = "";
        try {
            List<String> cmd = new ArrayList<String>();
            cmd.add(getApkToolExecutable());
            cmd.add("info");
            // An empty SDK path leaves out "-a" so the tool falls back to its own default; a null
            // path would still add "-a" with a null argument.
            if (!"".equals(androidSdk)) {
                cmd.add("-a");
                cmd.add(androidSdk);
            }
            cmd.add("-pkg");
            cmd.add(packageToInstrument);

            ProcessToolRunner tool = new AndroidInstrumentator();
            tool.setArguments(cmd);
            tool.execute();
            String answer = tool.getStdout();
            String key = "package=";
            // The character class splits on runs of '\r', '+' and '\n', so a line containing '+'
            // is cut there as well as at line ends.
            for (String line : answer.split("[\r+\n]+")) {
                // Only the first line starting with "package=" counts; for
                // "package=com.example.app" the result is "com.example.app".
                if (line.startsWith(key)) {
                    target = line.substring(key.length());
                    break;
                }
            }
        } catch (IOException e) {
            // Failures are logged, not thrown, so callers can only detect them by the empty string
            // returned.
            Logging.logException(e);
        } catch (InterruptedException e) {
            Logging.logException(e);
        } catch (NonExecutableApplicationException e) {
            Logging.logException(e);
        }
        return target;
    }

    /**
     * Starts the Android instrumentation process.
     * @param tmpDir
     *            The path where the modified APK packages should be stored.
     * @param androidSdk
     *            The Android SDK path with which instrumentation should be performed. System default is used if this is the empty string.
     * @param jdk
     *            The Java Development Kit path with which instrumentation should be performed. System default is used if this is the empty string.
     * @param packageToInstrument
     *            The package name of the Android App that should be instrumented.
     * @param devicesList
     *            The list of device names.
     * @throws InstrumentationException
     *             on any errors launching the instrumentation process
     */
    public static ProcessToolRunner instrumentAut(File tmpDir, String androidSdk, String jdk, String packageToInstrument, Collection<RunnerInfoAll.Device> devicesList)
            throws InstrumentationException {
        // Unlike getNewAutInfo, no "info" subcommand is passed, and the process is started rather
        // than awaited; the caller owns the returned runner.
        try {
            List<String> cmd = new ArrayList<String>();
            cmd.add(getApkToolExecutable());
            if (!"".equals(androidSdk)) {
                cmd.add("-a");
                cmd.add(androidSdk);
            }
            if (!"".equals(jdk)) {
                cmd.add("-j");
                cmd.add(jdk);
            }
            cmd.add("-pkg");
            cmd.add(packageToInstrument);
            cmd.add("-o");
            cmd.add(tmpDir.getAbsolutePath());
            // Each device adds its own "-d name" pair; an empty collection passes no "-d" at all.
            for (RunnerInfoAll.Device d : devicesList) {
                cmd.add("-d");
                cmd.add(d.name);
            }
            ProcessToolRunner tool = new AndroidInstrumentator();
            tool.setArguments(cmd);
            tool.start();
            return tool;
        } catch (IOException e) {
            throw new InstrumentationException(androidSdk, jdk, packageToInstrument, devicesList, 0, e);
        } catch (NonExecutableApplicationException e) {
            throw new InstrumentationException(androidSdk, jdk, packageToInstrument, devicesList, 0, e);
        }
    }
}
