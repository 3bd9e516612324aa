/*
 * Checks the time rules and run bookkeeping of S3ExtractorState, with the Joda clock fixed at NOW.
 * A bucket state goes stale when its last success is unset or more than fourteen days old, and the
 * API count resets only after more than thirty days. Clearing buckets by region ignores case, and
 * a run reset clears the flags. The runnable's queue-state check needs the same queues in the same
 * regions.
 */
package com.wellerix.nav.s3.extractor;

import static org.junit.jupiter.api.Assertions.*;

import com.wellerix.nav.s3.model.CustomQueue;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class S3ExtractorStateTest {
  private static final long NOW = 1_800_000_000_000L;
  private static final long DAY = Duration.standardDays(1).getMillis();
  private final S3ExtractorState state = new S3ExtractorState();

  /**
   * Restores the system clock after each test, so a fixed time does not leak into other tests.
   */
  @AfterEach
  void releaseClock() {
    DateTimeUtils.setCurrentMillisSystem();
  }

  @Test
  void bucketStateIsStaleAfterFourteenDays() {
    DateTimeUtils.setCurrentMillisFixed(NOW);
    S3BucketState bucket = state.addBucketState("b", "us-east-1");
    // A new bucket state has no success time, so it is stale.
    assertTrue(state.isStateStale("b"));
    // Exactly fourteen days old is still fresh, while 5 ms more is stale, so the bound is
    // inclusive.
    bucket.lastSuccessfulExtractionTime = new Instant(NOW - 14 * DAY);
    assertFalse(state.isStateStale("b"));
    bucket.lastSuccessfulExtractionTime = new Instant(NOW - 14 * DAY - 5);
    assertTrue(state.isStateStale("b"));
  }

  @Test
  void apiCountIsResetAfterThirtyDays() {
    DateTimeUtils.setCurrentMillisFixed(NOW);
    state.setApiCount(5);
    // At exactly thirty days no reset is allowed and the count stays 5. One millisecond more
    // allows it, and the reset also moves lastResetTime to NOW.
    state.apiState.lastResetTime = new Instant(NOW - 30 * DAY);
    assertFalse(state.canResetApiCount());
    state.resetApiCountIfNeeded();
    assertEquals(5, state.getApiCount());

    state.apiState.lastResetTime = new Instant(NOW - 30 * DAY - 1);
    assertTrue(state.canResetApiCount());
    state.resetApiCountIfNeeded();
    assertEquals(0, state.getApiCount());
    assertEquals(new Instant(NOW), state.apiState.lastResetTime);
  }

  @Test
  void setBucketStatesStaleByRegionMatchesRegionIgnoringCase() {
    Instant time = new Instant(NOW);
    state.addBucketState("east", "US-EAST-1").lastSuccessfulExtractionTime = time;
    state.addBucketState("west", "eu-west-1").lastSuccessfulExtractionTime = time;
    state.setBucketStatesStaleByRegion("us-east-1");
    // Making a state stale sets its success time to null. An empty or null region is rejected.
    assertNull(state.getBucketStateByName("east").lastSuccessfulExtractionTime);
    assertEquals(time, state.getBucketStateByName("west").lastSuccessfulExtractionTime);
    assertThrows(IllegalArgumentException.class, () -> state.setBucketStatesStaleByRegion(""));
    assertThrows(IllegalArgumentException.class, () -> state.setBucketStatesStaleByRegion(null));
  }

  @Test
  void runStatesSelectSuccessfulRunningBucketsAndAreReset() {
    state.addBucketState("done", "r").isSuccessful = true;
    state.addBucketState("running", "r");
    S3BucketState idle = state.addBucketState("idle", "r");
    idle.isBucketExtractionRunning = false;
    idle.isSuccessful = true;
    state.addCurrentExtractionBucket("running");
    // A bucket needs the running flag as well as success. idle is successful but has the running
    // flag cleared, so only done is returned.
    assertEquals(Set.of("done"), state.getSuccessfulBucketExtractionBuckets());

    // The reset empties the current extraction set and clears both flags on every bucket state.
    state.resetCurrentExtractionRunStates();
    assertTrue(state.getCurrentExtractionBuckets().isEmpty());
    for (S3BucketState bucket : state.getAllBucketStates().values()) {
      assertFalse(bucket.isBucketExtractionRunning || bucket.isSuccessful, bucket.bucketName);
    }
    assertTrue(state.getSuccessfulBucketExtractionBuckets().isEmpty());
  }

  private static CustomQueue queue(String url, String region) {
    CustomQueue queue = new CustomQueue();
    queue.queueUrl = url;
    queue.region = region;
    return queue;
  }

  @Test
  void queueStateIsSameOnlyForTheSameQueuesAndRegions() {
    S3ExtractorRunnable runnable =
        new S3ExtractorRunnable(null, null, null, S3TestSupport.context(new Properties()));
    // No custom queues and no incremental states count as the same.
    assertTrue(runnable.isQueueStateSame(List.of(), state));
    state.addIncrementalState("us-east-1", new SqsQueue("q1", "arn1"));
    state.addIncrementalState("eu-west-1", new SqsQueue("q2", "arn2"));
    CustomQueue q1 = queue("q1", "us-east-1");
    assertTrue(runnable.isQueueStateSame(List.of(q1, queue("q2", "eu-west-1")), state));
    // A missing queue, another URL, or the same URL in another region each count as a change.
    assertFalse(runnable.isQueueStateSame(List.of(q1), state));
    assertFalse(runnable.isQueueStateSame(List.of(q1, queue("q3", "eu-west-1")), state));
    assertFalse(runnable.isQueueStateSame(List.of(q1, queue("q2", "ap-south-1")), state));
  }
}
