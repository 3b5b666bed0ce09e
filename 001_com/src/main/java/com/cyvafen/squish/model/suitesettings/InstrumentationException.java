/*
 * Reports a failed apk-tool run. It keeps the inputs the tool was called with, together with
 * either the tool's exit code and standard error or the exception that stopped it. getMessage
 * assembles these into multi-line text: an exit-code line only for a non-zero code, a cause line
 * only when an exception was given, then the SDK, JDK, package and device names, and finally the
 * captured standard error.
 */
package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.runner.RunnerInfoAll;
import com.cyvafen.squish.util.Utils;

import java.util.Collection;
import java.util.LinkedList;

public class InstrumentationException extends Exception {

  private static final long serialVersionUID = -7730564021150615178L;

  private String androidSdk;

  private String jdk;

  private String packageToInstrument;

  private Collection<RunnerInfoAll.Device> devicesList;

  private Throwable parentException;

  private int toolExitCode;

  private String toolStdErr;

  public InstrumentationException(String androidSdk, String jdk,
      String packageToInstrument, Collection<RunnerInfoAll.Device> devicesList, int exitCode,
      String stdErr) {
    super();
    this.androidSdk = androidSdk;
    this.jdk = jdk;
    this.packageToInstrument = packageToInstrument;
    this.devicesList = devicesList;
    this.toolExitCode = exitCode;
    this.toolStdErr = stdErr;
  }

  /**
   * Used when the tool could not be run at all; standard error is set to empty, so the message
   * ends after the argument list.
   */
  public InstrumentationException(String androidSdk, String jdk,
      String packageToInstrument, Collection<RunnerInfoAll.Device> devicesList, int exitCode,
      Throwable parentException) {
    this(androidSdk, jdk, packageToInstrument, devicesList, exitCode, "");
    this.parentException = parentException;
  }

  public String getAndroidSdk() {
    return this.androidSdk;
  }

  public String getJdk() {
    return this.jdk;
  }

  public String getPackageToInstrument() {
    return this.packageToInstrument;
  }

  public Collection<RunnerInfoAll.Device> getDevicesList() {
    return this.devicesList;
  }

  /**
   * Lists device names in iteration order, joined with ", " by Utils.join and wrapped in square
   * brackets; the collection must not be null.
   */
  private String devicesToString(Collection<RunnerInfoAll.Device> devices) {
    Collection<String> deviceNames = new LinkedList<String>();
    for (RunnerInfoAll.Device d : devices) {
      deviceNames.add(d.name);
    }
    return "[" + Utils.join(deviceNames, ", ") + "]";
  }

  @Override
  public String getMessage() {
    String msg = "";
    // Exit code 0 is treated as nothing to report, which is the code the exception-based callers
    // pass.
    if (this.toolExitCode != 0) {
      msg += "apk-tool return with exit code " + this.toolExitCode + ".\n";
    }
    if (this.parentException != null) {
      msg += "apk-tool triggered exception: "
          + this.parentException.getMessage() + ".\n";
    }
    msg += "apk-tool was called with following arguments:\n"
        + "androidSdk=" + this.androidSdk + "\n" + "jdk=" + this.jdk + "\n"
        + "package=" + this.packageToInstrument + "\n" + "devices="
        + devicesToString(this.devicesList) + "\n\n" + this.toolStdErr;
    return msg;
  }

}
