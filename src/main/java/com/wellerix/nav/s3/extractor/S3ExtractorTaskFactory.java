package com.wellerix.nav.s3.extractor;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.s3.ApiLimitReachedException;
import com.wellerix.nav.s3.AwsRegionUtils;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps {@link S3BucketExtractor} and {@link S3IncrementalExtractor} to produce
 * {@link java.util.concurrent.Callable} tasks.
 */
class S3ExtractorTaskFactory {
  private static final Logger LOG = LoggerFactory.getLogger(S3ExtractorTaskFactory.class);

  private final S3ExtractorContext context;
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final S3ExtractorState extractorState;
  private final AwsApiClientFactory apiClientFactory;
  private final NavS3ApiClient s3ApiClient;

  S3ExtractorTaskFactory(S3ExtractorContext context,
                         S3ExtractorState extractorState,
                         ElementManagerFactory emf,
                         RelationManagerFactory rmf,
                         AwsApiClientFactory apiClientFactory,
                         NavS3ApiClient s3ApiClient) {
    this.context = context;
    this.extractorState = extractorState;
    this.emf = emf;
    this.rmf = rmf;
    this.apiClientFactory = apiClientFactory;
    this.s3ApiClient = s3ApiClient;
  }

  /**
   * Returns one of the set of callables - for incremental-enabled extraction or for bucket
   * extraction (without incremental).
   *
   * @param bucketsInS3 all buckets in S3
   * @return list of {@link Callable} tasks
   */
  public List<Callable<Boolean>> getTasks(Iterable<Bucket> bucketsInS3) {
    boolean isIncrementalEnabled =
        context.getOptions().getS3Options().isS3IncrementalExtractorEnabled();
    // Exactly one strategy per call. The two task lists are never mixed.
    if (isIncrementalEnabled) {
      return getIncrementalEnabledTasks(bucketsInS3);
    }
    return getBucketExtractionTasks(bucketsInS3);
  }

  /**
   * Produces {@link Callable} tasks for extracting all buckets and incremental extraction
   * from SQS {@link #createTaskForIncrementalExtraction}. If the bucket is new, then the bucket state
   * is added and a new task {@link #createIncrementalTaskForNewBucket} is added. If the event notifications
   * are not configured in the bucket, we need to add the configuration and bucket extraction is started in
   * a task {@link #createIncrementalTaskForBucketWithoutEventNotification}. If the last extraction is
   * over 14 days old, it means that SQS may have stale messages which need to be evicted. A task
   * {@link #createIncrementalTaskForBucketWithStaleMessages} does the bucket extraction part. Finally we have
   * tasks to look at all messages in SQS, one for each region and those tasks are added from
   * {@link #createTaskForIncrementalExtraction}
   *
   * @param bucketsInS3 all buckets in S3
   * @return list of {@link Callable} tasks
   */
  @VisibleForTesting
  List<Callable<Boolean>> getIncrementalEnabledTasks(Iterable<Bucket> bucketsInS3) {
    List<Callable<Boolean>> tasks = Lists.newArrayList();
    boolean isAutoSetupEnabled =  context.getOptions().getS3Options().isAutoSetupEnabled();
    //Loop through all the buckets present in S3
    for (Bucket bucket : bucketsInS3) {
      // The branches are exclusive and checked in order. A new bucket only gets the new-bucket
      // task, and a bucket missing notifications is never also checked for staleness.
      if (isNewBucket(bucket)) {
        // The region is asked from S3 only for unseen buckets. Known buckets reuse the stored
        // region.
        String region = AwsRegionUtils.getBucketRegionViaS3Api(bucket.getName(), s3ApiClient);
        S3BucketState bucketState = extractorState.addBucketState(bucket.getName(), region);
        tasks.add(createIncrementalTaskForNewBucket(bucket, region, bucketState, isAutoSetupEnabled));
      }
      else if (isAutoSetupEnabled && isEventNotificationNotConfigured(bucket)) {
        S3BucketState bucketState = extractorState.setStartBucketExtractionState(bucket.getName());
        String region = getBucketStateRegion(bucket.getName());
        tasks.add(createIncrementalTaskForBucketWithoutEventNotification(bucket, region, bucketState));
      }
      else if (isLastExtractionTimeOver14Days(bucket)) {
        String region = getBucketStateRegion(bucket.getName());
        S3BucketState bucketState = extractorState.setStartBucketExtractionState(bucket.getName());
        tasks.add(createIncrementalTaskForBucketWithStaleMessages(bucket, region, bucketState));
      }
    }
    // One SQS task per region that has a queue. Each task gets the live state map, which includes
    // buckets added in the loop above.
    for (String region : extractorState.getAllQueueRegions()) {
      tasks.add(createTaskForIncrementalExtraction(getQueueByRegion(region), region, extractorState
          .getAllBucketStates()));
    }
    return tasks;
  }

  @VisibleForTesting
  List<Callable<Boolean>> getBucketExtractionTasks(Iterable<Bucket> bucketsInS3) {
    List<Callable<Boolean>> tasks = Lists.newArrayList();
    // Without incremental extraction, every listed bucket is fully extracted on every run.
    for (Bucket bucket : bucketsInS3) {
      String region;
      S3BucketState bucketState;
      if (isNewBucket(bucket)) {
        region = AwsRegionUtils.getBucketRegionViaS3Api(bucket.getName(), s3ApiClient);
        bucketState = extractorState.addBucketState(bucket.getName(), region);
      } else {
        region = getBucketStateRegion(bucket.getName());
        bucketState = extractorState.setStartBucketExtractionState(bucket.getName());
      }
      tasks.add(createBucketExtractionTask(bucket, region, bucketState));
    }
    return tasks;
  }

  /**
   * Creates a task that adds event notification setup for the bucket if auto setup is enabled.
   * Task then runs the bucket extraction.
   *
   * @param bucket new S3 bucket found in AWS
   * @param region region of the new bucket
   * @param bucketState bucket state
   * @param isAutoSetupEnabled whether event notification is set up for the bucket
   * @return Callable task
   */
  @VisibleForTesting
  Callable<Boolean> createIncrementalTaskForNewBucket(final Bucket bucket, final String region, final S3BucketState bucketState, final boolean isAutoSetupEnabled) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        try {
          // With auto setup off, the new bucket is extracted without notifications, and the state
          // keeps the configured flag it was created with.
          if (isAutoSetupEnabled) {
            configureS3EventNotification(bucket, region, bucketState);
          }
          return extractS3Bucket(bucket, region, bucketState);
        }
        catch (ApiLimitReachedException e) {
          LOG.error("Api limit reached.", e);
          // An API limit is rethrown, wrapped unchecked by Throwables.propagate, so it reaches
          // whoever collects the task results. Every other failure only makes this task return
          // false. The specific catches must stay before Throwable.
          throw Throwables.propagate(e);
        }
        catch (AmazonS3Exception e) {
          LOG.error("AWS S3 exception: ", e);
          return false;
        }
        catch (Throwable e) {
          LOG.error("Failed to extract from new bucket {}", bucket.getName(), e);
          return false;
        }
      }
    };
  }

  /**
   * Adds the configuration for event notification for the bucket and runs the bucket extraction.
   *
   * @param bucket S3 bucket found in AWS
   * @param region region of the bucket
   * @param bucketState bucket state
   * @return Callable task
   */
  @VisibleForTesting
  Callable<Boolean> createIncrementalTaskForBucketWithoutEventNotification(final Bucket bucket, final String region, final S3BucketState bucketState) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        try {
          // Setup runs before extraction. If setup throws, extraction is skipped and the flag
          // stays false, so the next run takes this branch again.
          configureS3EventNotification(bucket, region, bucketState);
          return extractS3Bucket(bucket, region, bucketState);
        }
        catch (ApiLimitReachedException e) {
          LOG.error("Api limit reached.", e);
          throw Throwables.propagate(e);
        }
        catch (AmazonS3Exception e) {
          LOG.error("AWS S3 exception: ", e);
          return false;
        }
        catch (Throwable e) {
          LOG.error("Failed to configure S3 event notification and extract from bucket {}", bucket.getName(), e);
          return false;
        }
    }};
  }

  /**
   * If there are stale messages that have built up in the SQS queue, we may not want to process them
   * all and instead run a bucket extraction.
   *
   * @param bucket S3 bucket found in AWS
   * @param region region of the bucket
   * @param bucketState bucket state
   * @return Callable task
   */
  @VisibleForTesting
  Callable<Boolean> createIncrementalTaskForBucketWithStaleMessages(final Bucket bucket, final String region, final S3BucketState bucketState) {
    // Stale buckets are handled the same way as a plain bucket extraction.
    return createBucketExtractionTask(bucket, region, bucketState);
  }

  /**
   * Create a bucket extraction task for a new bucket or to clear stale messages from SQS.
   *
   * @param bucket new S3 bucket found in AWS
   * @param region region of the new bucket
   * @param bucketState bucket state
   * @return Callable task
   */
  @VisibleForTesting
  Callable<Boolean> createBucketExtractionTask(final Bucket bucket, final String region, final S3BucketState bucketState) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        try {
          return extractS3Bucket(bucket, region, bucketState);
        }
        catch (ApiLimitReachedException e) {
          LOG.error("Api limit reached.", e);
          throw Throwables.propagate(e);
        }
        catch (AmazonS3Exception e) {
          LOG.error("AWS S3 exception: ", e);
          return false;
        }
        catch (Throwable e) {
          LOG.error("Failed to extract from bucket {}", bucket.getName(), e);
          return false;
        }
    }};
  }

  @VisibleForTesting
  Callable<Boolean> createTaskForIncrementalExtraction(final SqsQueue queue, final String region, final Map<String, S3BucketState> bucketStates) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        try {
          return extractSQS(queue, region, bucketStates);
        }
        catch (ApiLimitReachedException e) {
          LOG.error("Api limit reached.", e);
          throw Throwables.propagate(e);
        }
        catch (AmazonS3Exception e) {
          LOG.error("AWS S3 exception: ", e);
          return false;
        }
        catch (Throwable e) {
          LOG.error("Failed to extract from queue {} in region {}", queue.queueUrl, region, e);
          return false;
        }
    }};
  }

  /**
   * This method sets up S3 Event notifications for the S3 bucket and marks
   * isEventNotificationConfigured flag in bucket state.
   */
  private void configureS3EventNotification(Bucket bucket, String region, S3BucketState bucketState) {
    // Requires a queue for the bucket's region. Otherwise getQueueArnByRegion throws
    // NullPointerException, which the calling task turns into false.
    S3BucketEventNotificationManager eventNotificationManager = new S3BucketEventNotificationManager(bucket, context, getQueueArnByRegion(region), s3ApiClient);
    eventNotificationManager.setup();
    // Set only after setup() returns without throwing.
    bucketState.isEventNotificationConfigured = true;
  }

  /**
   * This method runs S3BucketExtractor to extract the S3 objects in the given bucket.
   *
   * @throws {@link Exception}
   */
  private Boolean extractS3Bucket(Bucket bucket, String region, S3BucketState bucketState) throws Exception {
    // The bucket is recorded before extraction starts, so it is listed even if the extraction then
    // fails.
    extractorState.addCurrentExtractionBucket(bucket.getName());
    // Each task gets its own element and relation managers. Nothing is shared between concurrently
    // running tasks.
    S3BucketExtractor extractor = new S3BucketExtractor(context, emf.createElementManager(), rmf.createRelationManager(), bucketState, s3ApiClient);
    return extractor.extract(bucket, region);
  }

  private Boolean extractSQS(SqsQueue queue, String region, Map<String, S3BucketState> bucketStates) throws Exception {
    NavSqsApiClient sqs = apiClientFactory.getOrCreateSqsClient(region);
    S3IncrementalExtractor extractor = new S3IncrementalExtractor(context, emf.createElementManager(), rmf.createRelationManager(), sqs, queue, region, bucketStates,
        new S3ObjectChangeStateTransformer(context, s3ApiClient), new S3ObjectChangeStateHandler(), new S3EventNotificationFactory(context.getMapper()));
    return extractor.extract();
  }

  private boolean isLastExtractionTimeOver14Days(Bucket bucket) {
    return extractorState.isStateStale(bucket.getName());
  }

  private boolean isNewBucket(Bucket bucket) {
    return !extractorState.doesBucketExist(bucket.getName());
  }

  private boolean isEventNotificationNotConfigured(Bucket bucket) {
    return !extractorState.isEventNotificationConfigured(bucket.getName());
  }

  private String getQueueArnByRegion(String region) {
    // Throws NullPointerException when the region has no queue.
    return getQueueByRegion(region).queueArn;
  }

  private SqsQueue getQueueByRegion(String region) {
    return extractorState.getQueueByRegion(region);
  }

  @VisibleForTesting
  String getBucketStateRegion(String bucketName) {
    // Precondition: the bucket already has a state.
    return extractorState.getBucketStateByName(bucketName).region;
  }

}
