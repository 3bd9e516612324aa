package com.wellerix.nav.s3.extractor;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Contains S3 bucket states
 */
class S3BucketExtractorState {
  /**
   * Contains states of several buckets.
   */
  public Map<String, S3BucketState> bucketStates;
  /**
   * Contains bucket names whose bucket extraction is running.
   */
  public Set<String> currentExtractionBuckets;

  /**
   * Creates a S3BucketExtractorState object.
   */
  public S3BucketExtractorState() {
    this.bucketStates = Maps.newHashMap();
    // Only the running-bucket set is backed by a concurrent map, so it tolerates adds and removes
    // from several threads. bucketStates is a plain HashMap.
    this.currentExtractionBuckets = Collections.newSetFromMap(
        Maps.<String, Boolean>newConcurrentMap());
  }
}
