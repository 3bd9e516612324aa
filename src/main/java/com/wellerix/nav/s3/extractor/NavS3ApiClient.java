/*
 * Wraps two S3 clients behind one API counter, so each S3 request the extractor makes is counted
 * against the shared limit. Bucket location lookups go to the client bound to the home region; all
 * other requests go to the default client.
 */
package com.wellerix.nav.s3.extractor;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.GetBucketNotificationConfigurationRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.SetBucketNotificationConfigurationRequest;

import java.util.List;

/**
 * S3 client that increments the api call count upon invocation
 */
public class NavS3ApiClient {
  private AmazonS3Client s3;
  /**
   * Only getBucketLocation uses this client.
   */
  private AmazonS3Client s3WithRegionEndpoint;
  private ApiCounter counter;

  public NavS3ApiClient(AmazonS3Client s3, AmazonS3Client s3WithRegionEndpoint, ApiCounter counter) {
    this.counter = counter;
    this.s3 = s3;
    this.s3WithRegionEndpoint = s3WithRegionEndpoint;
  }

  public BucketNotificationConfiguration getBucketNotificationConfiguration(
      GetBucketNotificationConfigurationRequest request) {
    // The count rises before the request is sent, so a call past the limit throws
    // ApiLimitReachedException without reaching S3, and the count stays raised.
    counter.incrementApiCount();
    return s3.getBucketNotificationConfiguration(request);
  }

  public void setBucketNotificationConfiguration(SetBucketNotificationConfigurationRequest request) {
    counter.incrementApiCount();
    s3.setBucketNotificationConfiguration(request);
  }

  public ObjectListing listObjects(ListObjectsRequest request) {
    counter.incrementApiCount();
    return s3.listObjects(request);
  }

  public ObjectListing listNextBatchOfObjects(ObjectListing objectListing) {
    counter.incrementApiCount();
    // Each page of a listing counts separately; e.g. a listing that takes three pages costs 3
    // calls, one for listObjects and one for each of the two follow-up pages.
    return s3.listNextBatchOfObjects(objectListing);
  }

  public ObjectMetadata getObjectMetadata(String bucketName, String key) {
    counter.incrementApiCount();
    return s3.getObjectMetadata(bucketName, key);
  }

  public List<Bucket> listBuckets() {
    counter.incrementApiCount();
    return s3.listBuckets();
  }

  public String getBucketLocation(String bucketName) {
    counter.incrementApiCount();
    return s3WithRegionEndpoint.getBucketLocation(bucketName);
  }

  /**
   * This is the only method here that does not touch the counter.
   */
  public Region getRegion() {
    return s3.getRegion();
  }
}
