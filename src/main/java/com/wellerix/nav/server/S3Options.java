package com.wellerix.nav.server;

import com.google.common.base.Strings;

import java.util.Properties;

/**
 * The options of the S3 extractor, under the prefix nav.s3.
 */
public class S3Options {
  private final Properties properties;

  S3Options(Properties properties) {
    this.properties = properties;
  }

  public String getAwsAccessKey() {
    return get("aws.access.key", "");
  }

  public String getAwsSecretKey() {
    return get("aws.secret.key", "");
  }

  public boolean isS3KeysNotEmpty() {
    return !Strings.isNullOrEmpty(getAwsAccessKey()) && !Strings.isNullOrEmpty(getAwsSecretKey());
  }

  /**
   * The AWS endpoint that the S3 and SQS clients call instead of AWS itself; null when unset.
   */
  public String getAwsEndpoint() {
    return Strings.emptyToNull(get("aws.endpoint", ""));
  }

  public boolean isS3ExtractorEnabled() {
    return is("extractor.enabled", true);
  }

  public boolean isS3IncrementalExtractorEnabled() {
    return is("incremental.enabled", false);
  }

  /**
   * Whether queues and bucket event notifications are set up by the extractor; otherwise the
   * custom queues are used.
   */
  public boolean isAutoSetupEnabled() {
    return is("auto.setup.enabled", true);
  }

  /**
   * [{"queueUrl": "...", "region": "..."}, ...]
   */
  public String getCustomQueuesJson() {
    return get("custom.queues.json", "[]");
  }

  public boolean isEventNotificationOverwriteEnabled() {
    return is("event.notification.overwrite", false);
  }

  public String getS3HomeRegion() {
    return get("home.region", "us-east-1");
  }

  public boolean canUnregisterAwsMetrics() {
    return is("unregister.aws.metrics", true);
  }

  /**
   * The S3 and SQS calls allowed in 30 days.
   */
  public long getAwsApiLimit() {
    return Long.parseLong(get("aws.api.limit", "5000000"));
  }

  public int getS3ExtractorMaxThreads() {
    return number("extractor.max.threads", 4);
  }

  public int getS3BucketExtractorMaxThreads() {
    return number("bucket.extractor.max.threads", 8);
  }

  public int getS3ImplicitUpdaterBatchSize() {
    return number("implicit.updater.batch.size", 1000);
  }

  public int getS3IncrementalExtractorBatchSize() {
    return number("incremental.batch.size", 1000);
  }

  public int getSqsMaxReceiveCount() {
    return number("sqs.max.receive.count", 10);
  }

  private String get(String key, String defaultValue) {
    return NavOptions.get(properties, "nav.s3." + key, defaultValue);
  }

  private boolean is(String key, boolean defaultValue) {
    return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
  }

  private int number(String key, int defaultValue) {
    return Integer.parseInt(get(key, String.valueOf(defaultValue)));
  }
}
