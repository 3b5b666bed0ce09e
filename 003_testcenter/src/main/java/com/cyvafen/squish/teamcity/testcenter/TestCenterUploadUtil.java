/*
 * Zips a Squish result path into a file inside a base directory, named either results.zip or a
 * name the caller gives, and returns that zip file.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

public class TestCenterUploadUtil {

  public static File createResultsZipPackage(final File baseDir, final File squishResultPath) {
    final File resultsPackage = new File(baseDir, "results.zip");
    ZipUtil.pack(squishResultPath, resultsPackage);
    return resultsPackage;
  }

  public static File createResultsZipPackageWithName(final File baseDir, final File squishResultPath, final String name) {
    // The name is used as given, so it should include the .zip extension if one is wanted.
    final File resultsPackage = new File(baseDir, name);
    ZipUtil.pack(squishResultPath, resultsPackage);
    return resultsPackage;
  }

}
