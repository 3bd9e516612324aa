package com.wellerix.nav.s3;

/**
 * Holder for constants shared by the S3 extractor code.
 */
public class S3Constants {

  /**
   * The name of the service for AWS authentication
   */
  public static final String S3_SERVICE_NAME = "S3";
}
