/*
 * Performs one full S3 extraction pass. It loads the saved state, lists and filters the account's
 * buckets, marks buckets as deleted, prepares SQS queues for incremental extraction, and then runs
 * callables built from the bucket list on a fixed thread pool. An AtomicLong API counter, seeded
 * from the state, is shared with the client factory and written back on save. The same
 * S3ExtractorState object is changed by several steps before it is saved. The state is saved only
 * after every callable has finished and a hard commit has been made, so any failure rethrows and
 * skips the save. The pool is shut down in every case.
 */
package com.wellerix.nav.s3.extractor;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.ApiLimitReachedException;
import com.wellerix.nav.s3.AwsRegionUtils;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.S3FiltersUtils;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.s3.model.CustomQueue;
import com.wellerix.nav.s3.model.S3Bucket;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.s3_extractor.shaded.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  Runs the tasks created by the S3ExtractorTaskFactory in a thread pool.
  Handles persisting and loading of the s3 state file.
 */
class S3ExtractorRunnable implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(S3ExtractorRunnable.class);
  private final String jsonStateFileName;
  private final int maxThreads;
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final S3ExtractorContext context;
  private final ExtractorStateStore stateStore;
  /**
   * This field is null until run assigns it. createTaskFactory, createQueueIfNeeded and
   * createSqsClient read it, so they only work once that assignment has happened.
   */
  private AwsApiClientFactory apiClientFactory = null;

  S3ExtractorRunnable(ElementManagerFactory emf,
      RelationManagerFactory rmf,
      ExtractorStateStore stateStore,
      S3ExtractorContext context) {
    this.emf = emf;
    this.rmf = rmf;
    this.context = context;
    // The pool size is read once, at construction, so a change to the option affects only
    // runnables built afterwards.
    this.maxThreads = context.getOptions().getS3Options().getS3ExtractorMaxThreads();
    this.stateStore = stateStore;

    this.jsonStateFileName = S3Utils.getS3StateJsonFileName();
  }

  @Override
  public void run() {
    ExecutorService extractorExecutor = createExtractorExecutor();

    try {
      CompletionService<Boolean> executorCompletionService = createCompletionService(extractorExecutor);
      S3ExtractorState s3ExtractorState = loadState();
      // Seeding the counter from the state makes API usage accumulate across runs until
      // resetApiCountIfNeeded in loadState clears it.
      AtomicLong apiCount = new AtomicLong(s3ExtractorState.getApiCount());

      // API client used for creating all S3 API and SQS connections.
      this.apiClientFactory = createApiClientFactory(apiCount);
      // One S3 client is reused for the listing, for region lookups and for the task factory.
      NavS3ApiClient s3ApiClient = apiClientFactory.getOrCreateS3Client();
      Collection<Bucket> buckets = s3ApiClient.listBuckets();
      // The filtered list, not the full listing, is what the deletion marking, the queue setup and
      // the task factory receive.
      buckets = S3FiltersUtils.filterBuckets(buckets, context);
      LOG.debug("Current Buckets are " + buckets.toString());

      markDeletedBucketsInSolr(buckets, s3ExtractorState);

      // Queues are prepared only for incremental extraction. With auto setup enabled, queues are
      // found or created per region. Otherwise, the configured custom queues are checked against
      // the state and applied.
      if (context.getOptions().getS3Options().isS3IncrementalExtractorEnabled()) {
        if (context.getOptions().getS3Options().isAutoSetupEnabled()) {
          createQueueIfNeeded(buckets, s3ExtractorState, s3ApiClient);
        } else {
          handleCustomQueues(s3ExtractorState);
        }
      }

      S3ExtractorTaskFactory taskFactory = createTaskFactory(s3ExtractorState, s3ApiClient);
      List<Callable<Boolean>> tasks = taskFactory.getTasks(buckets);

      for (Callable<Boolean> task : tasks) {
        executorCompletionService.submit(task);
      }

      // Exactly tasks.size() results are taken, one per submitted callable. get() rethrows a
      // callable's failure as an ExecutionException, which reaches the generic catch below.
      // Because shutdown does not interrupt, callables that are still running then keep running.
      for (int i = 0; i < tasks.size(); i++) {
        executorCompletionService.take().get();
      }

      // The hard commit comes before the state save, so the state is never saved for a run whose
      // data was not committed.
      commitTransaction();
      saveState(apiCount, s3ExtractorState);
    } catch (ApiLimitReachedException e) {
      LOG.error("Api limit reached.", e);
      // Both branches wrap checked exceptions in a RuntimeException and rethrow. They differ only
      // in the log message.
      Throwables.propagate(e);
    } catch (Exception e) {
      LOG.error("Error happened during s3 extraction.", e);
      Throwables.propagate(e);
    } finally {
      if (extractorExecutor != null) {
        extractorExecutor.shutdown();
      }
    }
  }

  /* Visible for testing */
  @VisibleForTesting
  ExecutorService createExtractorExecutor() {
    // Daemon threads keep the pool from blocking JVM exit, and the name format numbers them
    // S3ExtractorRunnable-1, S3ExtractorRunnable-2 and so on.
    return Executors.newFixedThreadPool(
        maxThreads,
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("S3ExtractorRunnable-%d")
            .build());
  }

  /* Visible for testing */
  @VisibleForTesting
  CompletionService<Boolean> createCompletionService(ExecutorService extractorExecutor) {
    return new ExecutorCompletionService<>(extractorExecutor);
  }

  /* Visible for testing */
  @VisibleForTesting
  S3ExtractorTaskFactory createTaskFactory(S3ExtractorState extractorState, NavS3ApiClient s3ApiClient) {
    return new S3ExtractorTaskFactory(context, extractorState, emf, rmf, apiClientFactory, s3ApiClient);
  }

  /* Visible for testing */
  @VisibleForTesting
  AwsApiClientFactory createApiClientFactory(AtomicLong apiCount) {
    BasicAWSCredentials awsCredentials = new BasicAWSCredentials(
        context.getOptions().getS3Options().getAwsAccessKey(),
        context.getOptions().getS3Options().getAwsSecretKey());
    return new AwsApiClientFactory(awsCredentials, apiCount, context.getOptions().getS3Options());
  }

  /* Visible for testing */
  @VisibleForTesting
  void markDeletedBucketsInSolr(Collection<Bucket> buckets, S3ExtractorState s3ExtractorState) {
    try (ElementManager em = emf.createElementManager()) {
      em.begin(true);
      Set<S3Bucket> deletedBuckets = context.getDao().fetchDeletedBuckets(
          buckets, context.getSource(), em);
      context.getDao().markBucketsDeletedRecursively(deletedBuckets, em);
      // The deleted buckets are removed from the in-memory state, which is written to disk only if
      // the whole run completes.
      s3ExtractorState.removeBucketStates(deletedBuckets);
      em.softCommit();
    }
  }

  void commitTransaction() {
    // Opens a fresh transaction only to issue a hard commit at the end of extraction.
    // Try-with-resources closes it even if the commit throws.
    try (Transaction transaction = new Transaction(emf.createElementManager(), rmf.createRelationManager())) {
      transaction.begin();
      transaction.commit(true); // Hard commits in end of extraction.
    }
  }

  /*
    Finds or creates a queue in every region of the buckets that has no queue yet and adds it
    to the extractor state.
   */
  private void createQueueIfNeeded(
      Collection<Bucket> buckets,
      S3ExtractorState s3ExtractorState,
      NavS3ApiClient s3ApiClient) {
    // Each region in the set gets one find-or-create call, so buckets that share a region share
    // one queue.
    Set<String> regions = getRegionsWithoutQueue(buckets, s3ExtractorState, s3ApiClient);
    for (String region : regions) {
      NavSqsApiClient sqsClient = apiClientFactory.getOrCreateSqsClient(region);
      SqsManager sqsManager = new SqsManager(sqsClient, context);
      SqsQueue queue = sqsManager.findOrCreateQueue();
      s3ExtractorState.addIncrementalState(region, queue);
    }
  }

  /* Visible for testing */
  @VisibleForTesting
  void handleCustomQueues(S3ExtractorState s3ExtractorState) {
    String customQueueJson = context.getOptions().getS3Options().getCustomQueuesJson();
    try {
      // The anonymous TypeReference subclass keeps the generic List<CustomQueue> type for Jackson.
      // Malformed JSON raises an IOException, which is logged and rethrown.
      List<CustomQueue> customQueues = context.getMapper().readValue(
          customQueueJson,
          new TypeReference<List<CustomQueue>>() {});

      // Returning early when nothing changed avoids the reset below, which would mark bucket
      // states stale and discard the incremental state.
      if (isQueueStateSame(customQueues, s3ExtractorState)) {
        return;
      }

      updateQueueState(customQueues, s3ExtractorState);
    } catch (IOException e) {
      LOG.error("Invalid custom queues json: {}", customQueueJson);
      Throwables.propagate(e);
    }
  }

  /*
   Resets the incremental state and adds every custom queue to it, so queues which are no longer
   in the list of custom queues are dropped. The bucket states in the region of each added queue
   are marked stale. Throws if a custom queue cannot be found.
   */
  private void updateQueueState(Collection<CustomQueue> queues, S3ExtractorState s3ExtractorState) {
    // The reset runs first, so a missing queue partway through the loop leaves the state only
    // partly rebuilt. The thrown exception then reaches run's catch, so that state is never saved.
    s3ExtractorState.resetIncrementalExtractorState();
    for (CustomQueue queue : queues) {
      String region = queue.region;
      SqsManager sqsManager = new SqsManager(createSqsClient(region), context);
      Optional<SqsQueue> sqsQueue = sqsManager.getQueueByQueueUrl(queue.queueUrl);

      if (sqsQueue.isPresent()) {
        s3ExtractorState.addIncrementalState(queue.region, sqsQueue.get());
        s3ExtractorState.setBucketStatesStaleByRegion(queue.region);
      } else {
        LOG.error("Unable to find queue: {}", queue.queueUrl);
        throw new QueueDoesNotExistException(queue.queueUrl);
      }
    }
  }

  @VisibleForTesting
  NavSqsApiClient createSqsClient(String region) {
    return apiClientFactory.getOrCreateSqsClient(region);
  }

  /* Visible for testing */
  @VisibleForTesting
  Set<String> getRegionsWithoutQueue(
      Collection<Bucket> buckets,
      S3ExtractorState s3ExtractorState,
      NavS3ApiClient s3ApiClient) {
    // A linked set removes duplicates and keeps the order in which regions were first seen. For
    // example, buckets in us-east-1, eu-west-1 and us-east-1, none with a queue, yield two regions
    // in that order.
    Set<String> regions = Sets.newLinkedHashSet();
    for (Bucket bucket : buckets) {
      String region = getBucketRegion(bucket.getName(), s3ExtractorState, s3ApiClient);
      if (!s3ExtractorState.doesQueueExistInRegion(region)) {
        regions.add(region);
      }
    }
    return regions;
  }

  /* Visible for testing */
  @VisibleForTesting
  String getBucketRegion(String bucketName, S3ExtractorState s3ExtractorState, NavS3ApiClient s3ApiClient) {
    // Get region from state if possible to avoid extra network call
    if (s3ExtractorState.doesBucketExist(bucketName)) {
      return s3ExtractorState.getBucketStateByName(bucketName).region;
    }

    // otherwise, fetch it through the API client
    return AwsRegionUtils.getBucketRegionViaS3Api(bucketName, s3ApiClient);
  }

  /* Visible for testing */
  @VisibleForTesting
  S3ExtractorState loadState() {
    S3ExtractorState state = stateStore.load(S3ExtractorState.class, jsonStateFileName);
    // With no saved file, a new state is returned without the resets below.
    if (state == null) {
      return new S3ExtractorState();
    }

    // Reset the states of the current extraction run.
    state.resetCurrentExtractionRunStates();
    // The current-run states are reset before the API count check, and both happen before run
    // seeds its counter from this state.
    state.resetApiCountIfNeeded();
    return state;
  }

  private void saveState(AtomicLong apiCount, S3ExtractorState state) {
    state.setApiCount(apiCount.get());
    stateStore.save(state, jsonStateFileName);
  }

  /* Visible for testing */
  @VisibleForTesting
  boolean isQueueStateSame(Collection<CustomQueue> customQueues, S3ExtractorState s3ExtractorState) {
    // Two conditions must hold: every custom queue must be in the state, per containsQueue, and
    // every region in the state must be covered by some custom queue. For example, a state with
    // queues in regions A and B against a list holding only A's queue leaves {B} in the
    // difference, so the result is false. An empty list and an empty state give true.
    Set<String> regionsFound = Sets.newHashSet();
    for (CustomQueue customQueue : customQueues) {
      if (!s3ExtractorState.containsQueue(customQueue.queueUrl, customQueue.region)) {
        return false;
      }
      regionsFound.add(customQueue.region);
    }

    Set<String> regionsInState = s3ExtractorState.getAllQueueRegions();
    return Sets.difference(regionsInState, regionsFound).isEmpty();
  }

  /* Visible for testing */
  @VisibleForTesting
  void setDeletedBuckets(S3ExtractorState state) {
    // Passes the names of successfully extracted buckets, together with the current run ID, to the
    // DAO's deleted-object marking, within a single element manager that is closed afterwards.
    Collection<String> bucketNames = state.getSuccessfulBucketExtractionBuckets();
    try (ElementManager em = emf.createElementManager()) {
      context.getDao().markDeletedObjects(bucketNames, context.getExtractorRunId(), em);
    }
  }
}
