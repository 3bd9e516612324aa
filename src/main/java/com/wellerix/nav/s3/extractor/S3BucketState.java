package com.wellerix.nav.s3.extractor;

import org.joda.time.Instant;

/**
 * Contains state variables for S3 buckets.
 */
public class S3BucketState {
  /**
   * Bucket name.
   */
  public String bucketName;

  /**
   * Region of the bucket.
   */
  public String region;

  /**
   * Last successful extraction time.
   */
  public Instant lastSuccessfulExtractionTime;

  /**
   * True if event is configured for the bucket.
   */
  public boolean isEventNotificationConfigured;

  /**
   * True if bucket extraction is running.
   */
  public boolean isBucketExtractionRunning;

  /**
   * Bucket extraction start time.
   */
  public Instant bucketExtractionStartTime;

  /**
   * Success or failure of the extraction of current/last bucket extraction.
   */
  public boolean isSuccessful;

  /**
   * Creates a S3BucketState object.
   */
  public S3BucketState() {}

  /**
   * Creates a S3BucketState object from given parameters.
   *
   * @param bucketName bucket's name
   * @param region region where bucket is located
   * @param lastSuccessfulExtractionTime last successful extraction time
   * @param isEventNotificationConfigured true if event stream is configured for the bucket
   * @param isBucketExtractionRunning true if bucket extraction is running
   * @param bucketExtractionStartTime bucket extraction start time (null if it is not running)
   * @param isSuccessful true if the current/last bucket extraction succeeded
   */
  public S3BucketState(String bucketName, String region, Instant lastSuccessfulExtractionTime,
                       boolean isEventNotificationConfigured,
                       boolean isBucketExtractionRunning,
                       Instant bucketExtractionStartTime,
                       boolean isSuccessful) {
    // In S3BucketExtractor, isSuccessful and lastSuccessfulExtractionTime are written only when a
    // run succeeds. isSuccessful is set to true and the time to the moment that run started. A
    // failed run leaves both fields as they were, so readers may see values from an older run.
    this.bucketName = bucketName;
    this.region = region;
    this.lastSuccessfulExtractionTime = lastSuccessfulExtractionTime;
    this.isEventNotificationConfigured = isEventNotificationConfigured;
    this.isBucketExtractionRunning = isBucketExtractionRunning;
    this.bucketExtractionStartTime = bucketExtractionStartTime;
    this.isSuccessful = isSuccessful;
  }
}
