package com.wellerix.nav.s3;

import com.amazonaws.services.s3.model.Bucket;
import com.wellerix.nav.s3.model.S3Bucket;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;

/**
 * Contains S3-specific filter implementations
 */
public class S3FiltersUtils {

  /**
   * Returns the S3 {@link Bucket} objects accepted by the context's entity filters
   */
  public static Collection<Bucket> filterBuckets(
      Collection<Bucket> buckets,
      S3ExtractorContext context) {

    List<Bucket> validBuckets = Lists.newLinkedList();
    for (Bucket bucket : buckets) {
      // A temporary S3Bucket is built only to evaluate the filters. The SDK Bucket is what gets
      // returned.
      S3Bucket tempBucket = createBucket(bucket, context);
      if (context.getFilters().accept(tempBucket, context.getSource())) {
        validBuckets.add(bucket);
      }
    }
    return validBuckets;
  }

  /**
   * Create an empty S3Bucket entity representation for s3 bucket to use in filter evaluation
   */
  @VisibleForTesting
  static S3Bucket createBucket(Bucket bucket, S3ExtractorContext context) {
    // Filters that test ID or region see 0 and "fakeRegion" here, not real values. The bucket
    // owner must be non-null.
    return new S3Bucket(0L, bucket.getName(), "fakeRegion", context.getSource(),
        new Instant(bucket.getCreationDate()), bucket.getOwner().getDisplayName(),
        bucket.getOwner().getId());
  }
}
