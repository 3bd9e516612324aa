package com.wellerix.nav.s3.extractor;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.model.S3Bucket;
import com.wellerix.nav.s3.model.S3Object;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains logic to write bucket metadata and objects information prepared in AWS SDK objects
 * into Navigator internal model objects to be stored in NavDB.  The logic first extract bucket,
 * then it goes through the Bucket Summary to extract objects in given bucket. For each object,
 * it fetches its object metadata, create S3 Object and persists them into database.
 * <br>
 * Note that all database-write operations in this class happen with (1) {@link Transaction} methods
 * or (2) with methods in {@link S3ExtractorContext} class and not with any {@link ElementManager}
 * or {@link RelationManager} directly.
 */
class S3BucketExtractor extends S3Extractor {

  private static final Logger LOG = LoggerFactory.getLogger(S3BucketExtractor.class);

  private final S3BucketState state;

  private final NavS3ApiClient s3ApiClient;

  /**
   * Each extractor wraps em and rm in its own Transaction. All writes of this extractor go through
   * that one transaction.
   */
  S3BucketExtractor(S3ExtractorContext context, ElementManager em, RelationManager rm,
      S3BucketState state, NavS3ApiClient s3ApiClient) {
    super(context, new Transaction(em, rm));
    this.state = state;
    this.s3ApiClient = s3ApiClient;
  }

  /**
   * Completely extract given bucket from S3 and store the metadata into database.  During the
   * extraction, the objects in bucket is extracted concurrently and various statistics are logged.
   *
   * @param bucket to be extracted
   * @param region region of bucket
   * @return true if the extraction succeeds
   * @throws Exception thrown when unexpected errors occur
   */
  public boolean extract(Bucket bucket, String region) throws Exception {
    LOG.info("Extraction begin for bucket {}", bucket.getName());
    // submit thread-jobs to parallel thread pool to retrieve object metadata
    ExecutorService executorService = null;
    try {
      // A new pool is made per call, sized by the max-threads option. Daemon threads never keep
      // the JVM alive, and the bucket name in thread names ties log lines to a bucket.
      executorService = Executors.newFixedThreadPool(
              context.getOptions().getS3Options().getS3BucketExtractorMaxThreads(),
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat(
                "S3BucketExtractor-" + bucket.getName()  +"-%d").build());
      CompletionService<S3Object> completionService =
        new ExecutorCompletionService<S3Object>(executorService);

      // initialize statistics
      numObjects = 0L;
      extractionStartTime = Instant.now();

      // initiate transaction
      transaction.begin();

      // This time is taken before any listing, so lastSuccessfulExtractionTime records when this
      // run started, not when it ended.
      updateExtractionEndTime();
      S3Bucket s3Bucket = extractBucketMetadata(bucket, region);
      extractObjectsInBucket(s3Bucket, completionService);

      // State is marked successful only after softCommit returns. Any exception above skips that
      // step and propagates, so this method never returns false.
      transaction.softCommit();

      setBucketExtractionFinishedState();
      return true;
    } finally {
      LOG.info("Extraction finished for bucket {}. Extracted {} objects in {} ms.",
          bucket.getName(), numObjects,
          (System.currentTimeMillis() - extractionStartTime.getMillis()));
      // finish or rollback transaction
      transaction.close();
      // shutdown thread pool thread
      if (executorService != null) {
        // shutdownNow interrupts metadata fetches still in flight, for example after a failed task
        // aborted the batch.
        executorService.shutdownNow();
      }
    }
  }

  /**
   * Extract top level S3 bucket metadata and store into database.
   *
   * @param bucket top level bucket
   * @param region region of bucket
   * @return the extracted bucket
   */
  S3Bucket extractBucketMetadata(Bucket bucket, String region) {
    String bucketName = bucket.getName();
    // the cache loads the id from the database when the bucket is not cached yet
    Optional<Long> id = context.getBucketIdCache().get(bucketName);
    Long bucketId;
    boolean isPartial;
    // A cached or stored id means the bucket already exists, so it is added as a partial update
    // under that id.
    if (id.isPresent()) {
      bucketId = id.get();
      isPartial = true;
    } else {
      // The get above also caches absent results, so the new id must be put back. Without it, the
      // checkState in extractObjectSummaries would fail for this bucket.
      bucketId = context.getSequenceGenerator().getNextElementId();
      isPartial = false;
      // After pulling a bucket id from the sequence generator,
      // we need to cache it before next extraction round which can modify this bucket
      context.getBucketIdCache().put(bucketName, bucketId);
    }

    Owner owner = bucket.getOwner();
    S3Bucket s3Bucket = new S3Bucket(
        bucketId, bucketName, region, context.getSource(),
        new Instant(bucket.getCreationDate()), owner.getDisplayName(), owner.getId())
        .withExtractorRunId(context.getExtractorRunId());
    // Clearing the delete fields revives a bucket that may have been soft-deleted earlier.
    if (isPartial) {
      s3Bucket.setDeleted(false);
      s3Bucket.setDeleteTime(0L);
    }
    transaction.add(s3Bucket, isPartial);
    return s3Bucket;
  }

  /**
   * Lists objects in given bucket and extract them.
   */
  private void extractObjectsInBucket(S3Bucket s3Bucket,
                                      CompletionService<S3Object> completionService)
    throws InterruptedException, ExecutionException {

    // get all objects from list API
    ObjectListing objectListing = s3ApiClient.listObjects(
        new ListObjectsRequest().withBucketName(s3Bucket.getOriginalName()));
    boolean truncated;
    // The loop ends on an empty batch or after processing a listing that was not truncated.
    do {
      List<S3ObjectSummary> summaries = objectListing.getObjectSummaries();
      // An empty batch ends the listing at once, even partway through.
      if (summaries.isEmpty()) {
        // no objects in the bucket
        return;
      } else {
        extractObjectSummaries(summaries, s3Bucket, completionService);
        // more batches follow only if the listing just processed was truncated
        truncated = objectListing.isTruncated();
        objectListing = s3ApiClient.listNextBatchOfObjects(objectListing);
        if (context.getOptions().getDevOptions().doPerformanceProfiling()) {
          LOG.debug("Bucket extraction profiling: " +
                  "Bucket extraction for {} bucket extracted {} objects in {} ms.",
                  s3Bucket.getOriginalName(),
                  numObjects, System.currentTimeMillis() - extractionStartTime.getMillis());
        }
      }
    } while (truncated);
  }

  /**
   * Creates a set of S3 Objects from object summaries and submit an object metadata extraction
   * thread job into thread pool for each object. The method then retrieves the computed metadata
   * from the thread pool and persist them into database.
   *
   * @param summaries object summaries
   * @param s3Bucket the object's parent bucket
   * @param completionService thread pool for object metadata retrieval jobs
   */
  @VisibleForTesting
  void extractObjectSummaries(List<S3ObjectSummary> summaries, S3Bucket s3Bucket,
                              CompletionService<S3Object> completionService)
    throws InterruptedException, ExecutionException {
    Optional<Long> bucketLongId = context.getBucketIdCache().get(s3Bucket.getOriginalName());
    // The bucket id must already be cached. extractBucketMetadata ensures this through its put.
    Preconditions.checkState(bucketLongId.isPresent());

    // create identity-to-summary map
    Map<String, S3ObjectSummary> identityToSummaryMap =
        getIdentityToSummaryMap(summaries);

    // query database and create identity-to-id map
    Collection<S3Object> existingObjects = context.getDao().fetchObjectsByIdentities(
        identityToSummaryMap.keySet(), transaction.getEm());
    // Existing objects are looked up with one query per batch. Identities not found here get fresh
    // ids inside the callables.
    Map<String, Long> identityToIdMap = getIdentityToIdMap(existingObjects);

    // submit jobs to thread pool and fetch the results
    for (Map.Entry<String, S3ObjectSummary> summaryEntry : identityToSummaryMap.entrySet()) {
      // Callables only read S3 and build objects. Every transaction write happens on this thread
      // in the loop below, so the Transaction is used from one thread.
      completionService.submit(fetchS3ObjectCallable(summaryEntry, identityToIdMap, s3Bucket));
    }
    // Summaries sharing an identity collapse to one map entry, so counting map entries keeps takes
    // equal to submits.
    for (int i = 0; i < identityToSummaryMap.size(); i++) {
      // Results arrive in completion order, not listing order. A failed callable surfaces here as
      // ExecutionException and aborts the whole extraction.
      S3Object s3Object = completionService.take().get();
      // The filter runs after the metadata fetch. A rejected object still costs one
      // getObjectMetadata call and, if new, an element id.
      if (context.getFilters().accept(s3Object, context.getSource())) {
        // Only new objects get a parent-child relation. Existing ones are updated in place under
        // the same id, keeping the stored fields this extraction does not set.
        if (s3Object.isNewObject()) {
          persistObject(s3Object, false);
          persistParentChildRelation(s3Object, bucketLongId.get());
        } else {
          // an existing object might be soft-deleted in the database, so restore the deleted fields
          s3Object.setDeleted(false);
          s3Object.setDeleteTime(0L);
          persistObject(s3Object, true);
        }
      }
    }
  }

  /**
   * This is called only after softCommit, so the state reflects a committed run.
   */
  private void setBucketExtractionFinishedState() {
    state.isSuccessful = true;
    state.lastSuccessfulExtractionTime = extractionEndTime;
  }

  /**
   * The identity is built from source, bucket name and key. For duplicates the last summary wins.
   */
  private Map<String, S3ObjectSummary> getIdentityToSummaryMap(
      Collection<S3ObjectSummary> summaries) {
    Map<String, S3ObjectSummary> identityToSummaryMap = Maps.newHashMap();
    for (S3ObjectSummary summary : summaries) {
      String key = summary.getKey();
      String bucketName = summary.getBucketName();
      identityToSummaryMap.put(
          S3IdGenerator.generateObjectIdentity(context.getSource(), bucketName, key),
          summary);
    }
    return identityToSummaryMap;
  }

  private Map<String, Long> getIdentityToIdMap(Collection<S3Object> s3Objects) {
    Map<String, Long> identityToIdMap = Maps.newHashMap();
    for (S3Object s3Object : s3Objects) {
      // This identity must match the one built in getIdentityToSummaryMap for lookups to hit.
      // getFileSystemPath stands in for the key here, and a mismatch would give a stored object a
      // fresh id.
      identityToIdMap.put(
          S3IdGenerator.generateObjectIdentity(context.getSource(), s3Object.getBucketName(),
              s3Object.getFileSystemPath()),
          s3Object.getId());
    }
    return identityToIdMap;
  }

  /**
   * Creates a {@link Callable} which returns a {@link S3Object} which is object metadata
   * for given S3 object.
   */
  private Callable<S3Object> fetchS3ObjectCallable(
      final Map.Entry<String, S3ObjectSummary> summaryEntry,
      final Map<String, Long> identityToIdMap,
      final S3Bucket bucket) {
    return new Callable<S3Object>() {
      @Override
      public S3Object call() throws Exception {
        S3ObjectSummary summary = summaryEntry.getValue();
        String identity = summaryEntry.getKey();
        String key = summary.getKey();
        String bucketName = summary.getBucketName();
        Owner owner = summary.getOwner();
        Long objectId;
        boolean isNewObject;
        // Several pool threads run this at once. identityToIdMap is fully built before submission
        // and only read here.
        if (identityToIdMap.containsKey(identity)) {
          objectId = identityToIdMap.get(identity);
          isNewObject = false;
        } else {
          objectId = context.getSequenceGenerator().getNextElementId();
          isNewObject = true;
        }
        // There is one metadata request per object. User metadata and the SSE algorithm come only
        // from this call; every other field comes from the summary.
        ObjectMetadata s3Metadata = s3ApiClient.getObjectMetadata(bucketName, key);
        Map<String, String> metadata = s3Metadata.getUserMetadata();
        return new S3Object(objectId, bucket.getId(),
            key, bucketName, context.getSource(), bucket.getRegion(),
            summary.getSize(),
            summary.getETag(),
            new Instant(summary.getLastModified()),
            owner.getDisplayName(), owner.getId(),
            summary.getStorageClass())
            .withMetadata(metadata)
            .withEncryption(s3Metadata.getSSEAlgorithm())
            .withExtractorRunId(context.getExtractorRunId())
            .withNewObject(isNewObject);
      }
    };
  }
}
