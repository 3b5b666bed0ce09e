/*
 * Checked exception that finish throws for non-200 replies and for wrapped I/O errors.
 */
package com.cyvafen.squish.teamcity.testcenter;

public class TestCenterUploadException extends Exception {

  private static final long serialVersionUID = 1L;

  public TestCenterUploadException(String message) {
    super(message);
  }

  public TestCenterUploadException(String message, Throwable cause) {
    super(message, cause);
  }

}
