/*
 * Builds the AWS clients used by the S3 extractor and caches them, so that the S3 client and every
 * SQS client charge one ApiCounter made from the given AtomicLong and the configured API limit.
 * The S3 client is created once, on its first request. SQS clients are created once per region
 * name and kept in a concurrent map. When an endpoint option is set, every client is pointed at
 * that endpoint instead of the regular AWS one.
 */
package com.wellerix.nav.s3.extractor;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.metrics.AwsSdkMetrics;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.wellerix.nav.server.S3Options;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

class AwsApiClientFactory {
  private final AWSCredentials awsCred;
  /**
   * One counter is shared by all clients this factory builds, so their calls add up against a
   * single limit; e.g. with a limit of 100, 60 S3 calls leave 40 for the SQS clients of all
   * regions combined.
   */
  private final ApiCounter counter;
  private final S3Options options;

  /**
   * Null until the first getOrCreateS3Client call, and only read or written inside that
   * synchronized method.
   */
  private NavS3ApiClient s3;
  private ConcurrentMap<String, NavSqsApiClient> regionToSqsMap;

  AwsApiClientFactory(AWSCredentials awsCred, AtomicLong apiCount, S3Options options) {
    this.awsCred = awsCred;
    this.options = options;

    s3 = null;
    regionToSqsMap = Maps.newConcurrentMap();
    // The AtomicLong keeps whatever value it already holds; if that equals the limit, the very
    // first counted call goes to limit+1 and throws.
    counter = new ApiCounter(apiCount, options.getAwsApiLimit());
  }

  /**
   * Synchronized so that concurrent first callers cannot each build a separate S3 client.
   */
  synchronized NavS3ApiClient getOrCreateS3Client() {
    if (s3 == null) {
      s3 = createS3ApiClient();
    }
    return s3;
  }

  /**
   * Clients are cached per region name; the first lookup for a region builds one. Synchronized so
   * that concurrent callers get one cached client per region.
   */
  synchronized NavSqsApiClient getOrCreateSqsClient(String region) {
    NavSqsApiClient sqs = regionToSqsMap.get(region);
    if (sqs == null) {
      sqs = createSqsApiClient(region);
      regionToSqsMap.put(region, sqs);
    }
    return sqs;
  }

  @VisibleForTesting
  NavS3ApiClient createS3ApiClient() {
    AmazonS3Client origAwsClient = new AmazonS3Client(awsCred);
    // Client bound to the home region endpoint, used for bucket location lookups
    AmazonS3Client s3WithRegionEndpoint = new AmazonS3Client(awsCred).withRegion(
        RegionUtils.getRegion(options.getS3HomeRegion()));
    // An endpoint option points both clients at another S3 server, addressed path-style.
    if (options.getAwsEndpoint() != null) {
      for (AmazonS3Client client : ImmutableList.of(origAwsClient, s3WithRegionEndpoint)) {
        client.setEndpoint(options.getAwsEndpoint());
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
      }
    }
    if (options.canUnregisterAwsMetrics()) {
      AwsSdkMetrics.unregisterMetricAdminMBean();
    }
    return new NavS3ApiClient(origAwsClient, s3WithRegionEndpoint, counter);
  }

  @VisibleForTesting
  NavSqsApiClient createSqsApiClient(String region) {
    AmazonSQSClient sqs = new AmazonSQSClient(awsCred).withRegion(
        RegionUtils.getRegion(region));
    if (options.getAwsEndpoint() != null) {
      sqs.setEndpoint(options.getAwsEndpoint());
      // Overriding the signer region keeps request signing tied to the requested region after the
      // endpoint is replaced.
      sqs.setSignerRegionOverride(region);
    }
    return new NavSqsApiClient(sqs, counter);
  }
}
