package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.s3.model.S3Bucket;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Weeks;

/**
 * In-memory representation of the state of the S3 extractor.
 */
public class S3ExtractorState {

  public S3BucketExtractorState bucketExtractorState;
  public S3IncrementalExtractorState incrementalExtractorState;
  public ApiState apiState;

  public S3ExtractorState() {
    this.bucketExtractorState = new S3BucketExtractorState();
    this.incrementalExtractorState = new S3IncrementalExtractorState();
    this.apiState = new ApiState();
  }

  /**
   * Adds an {@link S3BucketState} for the given bucket name and region.
   *
   * @param bucketName the name of the bucket
   * @param region the region of the bucket
   * @return {@link S3BucketState}
   */
  public S3BucketState addBucketState(String bucketName, String region) {
    // put overwrites any state already stored under this name, so calling this for a known bucket
    // discards its previous extraction history.
    S3BucketState bucketState = new S3BucketState(bucketName, region, null, false, true,
        Instant.now(), false);
    bucketExtractorState.bucketStates.put(bucketName, bucketState);
    return bucketState;
  }

  /**
   * Marks the given bucket state with the appropriate state for it's extraction. The update
   * includes setting {@code isBucketExtractionRunning} to {@code true},
   * {@code bucketExtractionStartTime} to current time and {@code isSuccessful} to
   * {@code false}.
   *
   * @param bucketName the name of the bucket
   * @return {@link S3BucketState}
   */
  S3BucketState setStartBucketExtractionState(String bucketName) {
    // The bucket must already have a state here. For an unknown name the lookup returns null and
    // the field writes below throw NullPointerException.
    S3BucketState bucketState = getBucketStateByName(bucketName);
    bucketState.isBucketExtractionRunning = true;
    bucketState.bucketExtractionStartTime = Instant.now();
    bucketState.isSuccessful = false;
    return bucketState;
  }

  /**
   * Deletes the {@link S3BucketState} of each of the given buckets.
   * @param buckets  buckets whose states are removed
   */
  void removeBucketStates(Collection<S3Bucket> buckets) {
    for (S3Bucket bucket : buckets) {
      // States are keyed by the bucket's original name. A bucket with no stored state is skipped
      // without error.
      bucketExtractorState.bucketStates.remove(bucket.getOriginalName());
    }
  }

  /**
   * This methods adds a {@link SqsQueue} to the states of S3 incremental extractor.
   *
   * @param region the region of the queue
   * @param queue SQS queue to be added to the in-memory state
   */
  void addIncrementalState(String region, SqsQueue queue) {
    incrementalExtractorState.queueStates.put(region, queue);
  }

  public S3BucketState getBucketStateByName(String bucketName) {
    return bucketExtractorState.bucketStates.get(bucketName);
  }

  SqsQueue getQueueByRegion(String region) {
    return incrementalExtractorState.queueStates.get(region);
  }

  /**
   * Returns true if the given region already has a {@link SqsQueue} associated to it.
   *
   * @param region region to check in the in-memory state
   * @return true if the region already has a queue associated to it in the map, otherwise false
   */
  boolean doesQueueExistInRegion(String region) {
    return incrementalExtractorState.queueStates.keySet().contains(region);
  }

  /**
   * Returns the live map, not a copy. Incremental tasks receive this map, so later additions and
   * flag changes made here are visible to them.
   */
  Map<String, S3BucketState> getAllBucketStates() {
    return bucketExtractorState.bucketStates;
  }

  /**
   * Returns all regions for which we currently have {@link SqsQueue} configured in the
   * in-memory state.
   *
   * @return set of regions
   */
  Set<String> getAllQueueRegions() {
    // This is a live key-set view, so removing a region from it also removes that region's queue
    // from the state.
    return incrementalExtractorState.queueStates.keySet();
  }

  boolean doesBucketExist(String bucketName) {
    return bucketExtractorState.bucketStates.containsKey(bucketName);
  }

  boolean isEventNotificationConfigured(String bucketName) {
    // Precondition: the bucket has a state. Otherwise this throws NullPointerException.
    return bucketExtractorState.bucketStates.get(bucketName).isEventNotificationConfigured;
  }

  boolean isStateStale(String bucketName) {
    // A null time means the bucket never finished a successful extraction, or
    // setBucketStatesStaleByRegion cleared it. Either way it counts as stale.
    Instant lastExtractionTime =  bucketExtractorState.bucketStates.get(bucketName).lastSuccessfulExtractionTime;
    if (lastExtractionTime == null) {
      return true;
    }
    Duration duration = new Duration(lastExtractionTime, Instant.now());
    // The comparison is strict. A gap of exactly 14 days is not stale; 14 days plus one
    // millisecond is.
    return duration.isLongerThan(Weeks.TWO.toStandardDuration());
  }

  void resetIncrementalExtractorState() {
    // Drops every queue mapping. Anyone still holding the old object keeps seeing the old queues.
    this.incrementalExtractorState = new S3IncrementalExtractorState();
  }

  boolean containsQueue(String queueUrl, String region) {
    SqsQueue queue = incrementalExtractorState.queueStates.get(region);
    // StringUtils.equals is null-safe. A region with no queue, or a null URL on either side, gives
    // false or a null-null match rather than an exception.
    return queue != null && StringUtils.equals(queue.queueUrl, queueUrl);
  }

  void setBucketStatesStaleByRegion(String region) {
    // Rejects empty as well as null, despite the message.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(region), "Region cannot be null");
    for (S3BucketState bucketState : bucketExtractorState.bucketStates.values()) {
      // Regions match case-insensitively. Clearing the time makes isStateStale true, so these
      // buckets get a full bucket extraction on the next run.
      if (region.equalsIgnoreCase(bucketState.region)) {
        bucketState.lastSuccessfulExtractionTime = null;
      }
    }
  }

  void resetApiState() {
    this.apiState = new ApiState();
  }

  long getApiCount() {
    return apiState.apiCount;
  }

  void setApiCount(long apiCount) {
    apiState.apiCount = apiCount;
  }

  boolean canResetApiCount() {
    Duration duration = new Duration(apiState.lastResetTime, Instant.now());
    // Strictly more than 30 days since the last reset. Exactly 30 days does not reset.
    return duration.isLongerThan(Days.days(30).toStandardDuration());
  }

  void resetApiCountIfNeeded() {
    if (canResetApiCount()) {
      resetApiState();
    }
  }

  void addCurrentExtractionBucket(String bucketName) {
    bucketExtractorState.currentExtractionBuckets.add(bucketName);
  }

  void resetCurrentExtractionBuckets() {
    // A set backed by a concurrent map, so extraction tasks running on other threads can add names
    // to it concurrently.
    bucketExtractorState.currentExtractionBuckets = Collections.newSetFromMap(Maps.<String,Boolean>newConcurrentMap());
  }

  Collection<String> getCurrentExtractionBuckets() {
    return bucketExtractorState.currentExtractionBuckets;
  }

  /**
   * Returns the names of buckets which were being extracted successfully.
   *
   * @return {@link Collection} of bucket names
   */
  Collection<String> getSuccessfulBucketExtractionBuckets() {
    Collection<String> buckets = Sets.newHashSet();
    for (S3BucketState bucketState : bucketExtractorState.bucketStates.values()) {
      // Both flags are required. setStartBucketExtractionState sets running to true and successful
      // to false, so only a run that later marked itself successful is counted.
      if (bucketState.isBucketExtractionRunning && bucketState.isSuccessful) {
        buckets.add(bucketState.bucketName);
      }
    }
    return buckets;
  }

  /**
   * Resets the current extraction buckets and the run flags of all bucket states.
   */
  void resetCurrentExtractionRunStates() {
    // Clears the bucket list and both flags on every state, so results from the previous run
    // cannot leak into the next one.
    resetCurrentExtractionBuckets();
    for (S3BucketState bucketState : bucketExtractorState.bucketStates.values()) {
      bucketState.isBucketExtractionRunning = false;
      bucketState.isSuccessful = false;
    }
  }
}
