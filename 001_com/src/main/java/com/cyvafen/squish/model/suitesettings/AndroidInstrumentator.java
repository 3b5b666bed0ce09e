package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.runner.RunnerInfoAll;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Instruments an application under test to be possible to handle from Squish.
 */

public class AndroidInstrumentator extends ProcessToolRunner {

  /**
   * Builds the path under the Squish directory's bin folder, picking the batch script on Windows
   * and the plain script elsewhere.
   */
  private static String getApkToolExecutable() {
    return ToolsFactory.getSquishDirectory() + File.separator + "bin"
        + File.separator
        + (Utils.getOS() == Utils.OS.Windows ? "apk-tool.bat" : "apk-tool");
  }

  /**
   * Executes the apk-tool with parameter info and reads the value of the
   * "package=" line from its output.
   *
   * @param androidSdk
   *          location of the Android SDK, may be empty
   * @param packageToInstrument
   *          the package to query
   * @return the reported package, or an empty string if none was found
   */
  static public String getNewAutInfo(String androidSdk,
      String packageToInstrument) {
    String target = "";
    try {
      List<String> cmd = new ArrayList<String>();
      cmd.add(getApkToolExecutable());
      cmd.add("info");
      // An empty SDK path omits the -a option entirely, so the tool's own default applies.
      if (!"".equals(androidSdk)) {
        cmd.add("-a");
        cmd.add(androidSdk);
      }
      cmd.add("-pkg");
      cmd.add(packageToInstrument);
      // A fresh runner per call, so output from earlier invocations never mixes into this one.
      ProcessToolRunner tool = new AndroidInstrumentator();
      tool.setArguments(cmd);
      tool.execute();
      String answer = tool.getStdout();
      // Splits on any run of carriage returns, newlines or plus signs, so blank lines between
      // entries are skipped.
      for (String line : answer.split("[\r+\n]+")) {
        String key = "package=";
        if (line.startsWith(key)) {
          // The first matching line wins; later "package=" lines are ignored.
          target = line.substring(key.length());

          return target;
        }
      }
    } catch (InterruptedException e) {
      // Failures are only logged; the caller sees the empty string, the same as when no package
      // line was found.
      Logging.logException(e);
    } catch (IOException e) {
      Logging.logException(e);
    } catch (NonExecutableApplicationException e) {
      Logging.logException(e);
    }

    return target;
  }

  /**
   * Starts the apk-tool to instrument the given package onto the given
   * devices.
   *
   * @param tmpDir
   *          output directory passed to the apk-tool
   * @param androidSdk
   *          location of the Android SDK, may be empty
   * @param jdk
   *          location of the Java SDK, may be empty
   * @param packageToInstrument
   *          the package to instrument
   * @param devicesList
   *          list of devices to instrument onto
   * @return the started apk-tool runner
   * @throws InstrumentationException
   */
  static public ProcessToolRunner instrumentAut(File tmpDir, String androidSdk,
      String jdk, String packageToInstrument, Collection<RunnerInfoAll.Device> devicesList)
      throws InstrumentationException {
    // Unlike getNewAutInfo, this only starts the tool and returns without waiting; the caller owns
    // the running process.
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

      // One -d pair per device, in the collection's iteration order; an empty collection adds no
      // device options.
      for (RunnerInfoAll.Device d : devicesList) {
        cmd.add("-d");
        cmd.add(d.name);
      }
      ProcessToolRunner tool = new AndroidInstrumentator();
      tool.setArguments(cmd);
      tool.start();
      return tool;
    } catch (IOException e) {
      // Exit code 0 here means the tool never produced one; getMessage then shows only the cause
      // and arguments.
      throw new InstrumentationException(androidSdk, jdk, packageToInstrument,
          devicesList, 0, e);
    } catch (NonExecutableApplicationException e) {
      throw new InstrumentationException(androidSdk, jdk, packageToInstrument,
          devicesList, 0, e);
    }
  }
}
