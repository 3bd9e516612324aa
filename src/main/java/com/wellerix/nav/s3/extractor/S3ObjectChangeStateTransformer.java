package com.wellerix.nav.s3.extractor;

import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.model.S3EventNotification;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3ObjectChangeState;
import com.wellerix.nav.s3.model.S3ObjectTransformResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

/**
 * Transform an S3ObjectChangeState to an S3Object.  This class makes S3 API calls and returns
 * one of three things:
 *
 * - A transform result containing an S3Object that was updated with the create event and the
 *     metadata gathered through the normal API calls.
 * - A delete only object if the change state only contains the delete
 * - A transform result containing an S3Object that was updated with the create event, but the metadata is not
 *     updated if the object could not be found through the API.  This needs to be done because sometimes SQS
 *     delivers the create event immediately after the file was uploaded, but the metadata may not be accurate
 *     (e.g. don't store the empty etag).
 *
 * If none of the above are true then this function will return an empty result.
 */
public class S3ObjectChangeStateTransformer {
  private final S3ExtractorContext context;
  private final NavS3ApiClient s3ApiClient;

  S3ObjectChangeStateTransformer(S3ExtractorContext context, NavS3ApiClient s3ApiClient) {
    this.context = context;
    this.s3ApiClient = s3ApiClient;
  }

  /**
   * Transforms the given S3ObjectChangeState into an S3Object.
   *
   * @param changeState the object to be transformed
   * @return the transform result containing the S3Object and a record message id, both may be absent
   */
  public S3ObjectTransformResult transform(S3ObjectChangeState changeState) {
    String key = changeState.getKey();
    String bucketName = changeState.getBucketName();
    Optional<S3Object> s3ObjectOptional = Optional.absent();

    S3EventNotification createRecord = changeState.getCreateRecord();
    S3EventNotification deleteRecord = changeState.getDeleteRecord();

    /* There are cases where we only receive a delete record without seeing a create record.
     * This occurs in the following cases:
     * - event emitted before we start collecting
     * - lifecycle expiration policies
     * - if the expiration process deleted the create records from SQS as they aged out and only the delete record remains
     *
     * In the case where we only receive a delete we can transform the delete state into an S3Object,
     * but we want to wait and see if we see a create record. If we don't see one by the time
     * the next extractor runs then we want to assume the old create record aged out and transform
     * this record.
     *
     * If we have a create then all we need to do is apply the delete record to the create and upsert the object.
     * If we see a create and a delete during an extraction we don't need to wait.
     */

    if (deleteRecord != null) {
      // With a delete but no create, and canApplyDelete() still false, no object is produced yet.
      // Only the delete record's message id is returned.
      if (createRecord == null && !changeState.canApplyDelete()) {
        /* Case: The create hasn't been seen yet and it hasn't been long enough to confirm
         * the object does not already exist. Keep the delete around until we are sure
         * there is no leftover create hanging around. */
        return new S3ObjectTransformResult(Optional.<S3Object>absent(), Optional.of(deleteRecord.getMessageId()));
      }

      // The create is available or it has been long enough to confirm the object never existed to begin with.
      if (createRecord != null) {
        // The create must be applied before the delete. The delete then overwrites deleted, delete
        // time and sequencer on that same object. Reversing the order would mark a deleted object
        // as live.
        s3ObjectOptional = applyCreateRecord(createRecord, changeState.getId());
      }
      // If no create record exists, applyDeleteRecord builds a minimal object from the delete
      // record alone.
      s3ObjectOptional = applyDeleteRecord(deleteRecord, s3ObjectOptional, changeState.getId());

      return new S3ObjectTransformResult(s3ObjectOptional, Optional.<String>absent());
    } else if (createRecord != null) {
      // transform the metadata from the object through the API
      Optional<S3ObjectSummary> objSummary = getS3ObjectSummaryViaApi(bucketName, key);

      // Object metadata is only fetched once the listing has returned this exact key.
      if (objSummary.isPresent()) {
        ObjectMetadata s3Metadata = getS3MetadataViaApi(bucketName, key); // OK to hit the API because we got a record from the objectSummary

        S3Object s3Object = new S3Object(changeState.getId(), getBucketLongId(bucketName), key, bucketName, context.getSource(),
          changeState.getRegion(), objSummary.get().getSize(), objSummary.get().getETag(), new Instant(objSummary
          .get()
          .getLastModified()),
          objSummary.get().getOwner().getDisplayName(),
          objSummary.get().getOwner().getId(),
          objSummary.get().getStorageClass())
          .withMetadata(s3Metadata.getUserMetadata())
          .withEncryption(s3Metadata.getSSEAlgorithm())
          .withExtractorRunId(context.getExtractorRunId());
        // A delete record cannot exist on this branch, so this is always the create record's
        // sequencer.
        s3Object.setSequencer(getLatestSequencer(changeState));
        s3Object.setDeleted(false);
        // A delete time of 0 goes with deleted=false. Both are reset together wherever an object
        // is marked live.
        s3Object.setDeleteTime(0L);

        return new S3ObjectTransformResult(Optional.of(s3Object), Optional.<String>absent());
      } else {
        // Just use the create record because the object could not be found through the API
        s3ObjectOptional = applyCreateRecord(changeState.getCreateRecord(), changeState.getId());

        // The object is still built from the event here. The create record's message id is
        // returned alongside it, unlike the branch that found the object through the API.
        return new S3ObjectTransformResult(s3ObjectOptional, Optional.of(changeState.getCreateRecord().getMessageId()));
      }
    }

    // Reached only when the change state holds neither a create nor a delete record.
    return new S3ObjectTransformResult(Optional.<S3Object>absent(), Optional.<String>absent());
  }

  // Get the most recent sequencer from the change state object.
  private String getLatestSequencer(S3ObjectChangeState changeState) {
    // Precedence is delete record, then create record, then the persisted sequencer.
    if (changeState.getDeleteRecord() != null) {
      return changeState.getDeleteRecord().getObjectSequencer();
    } else if (changeState.getCreateRecord() != null) {
      return changeState.getCreateRecord().getObjectSequencer();
    } else {
      return changeState.getPersistedSequencer();
    }
  }

  private Optional<S3Object> applyCreateRecord(S3EventNotification createRecord, Long objectId) {
    S3Object s3Object = new S3Object(objectId, getBucketLongId(createRecord.getBucketName()), createRecord.getObjectKey(),
      createRecord.getBucketName(), context.getSource(), createRecord.awsRegion, createRecord.getObjectSize(),
      createRecord.getEventTime())
      .withExtractorRunId(context.getExtractorRunId());

    String etag = createRecord.getObjectEtag();
    // A null or empty etag is never stored, so the object keeps whatever etag its constructor gave
    // it.
    if (!Strings.isNullOrEmpty(etag)) {
      s3Object.setETag(etag);
    }

    s3Object.setSequencer(createRecord.getObjectSequencer());
    s3Object.setDeleted(false);
    s3Object.setDeleteTime(0L);

    return Optional.of(s3Object);
  }

  private Optional<S3Object> applyDeleteRecord(S3EventNotification deleteRecord, Optional<S3Object> s3Object,
    Long objectId) {
    // Without a create there is nothing to merge into, so the object carries only key, bucket,
    // source and event time.
    if (!s3Object.isPresent()) {
      s3Object = Optional.of(new S3Object(objectId, getBucketLongId(deleteRecord.getBucketName()), deleteRecord.getObjectKey(), deleteRecord.getBucketName(),
        context.getSource(), deleteRecord.getEventTime()).withExtractorRunId(context.getExtractorRunId()));
    }
    s3Object.get().setDeleted(true);
    s3Object.get().setDeleteTime(deleteRecord.getEventTime().getMillis());
    s3Object.get().setSequencer(deleteRecord.getObjectSequencer());
    return s3Object;
  }

  private Optional<S3ObjectSummary> getS3ObjectSummaryViaApi(String bucketName, String key) {
    List<S3ObjectSummary> s3ObjectSummaries = s3ApiClient.listObjects(new ListObjectsRequest()
      .withBucketName(bucketName)
      .withPrefix(key)
      .withMaxKeys(1))
      .getObjectSummaries();

    // S3 lists keys in binary order, so if the key exists it sorts first among keys with that
    // prefix. The equality check rejects a longer neighbour: for key "a/b", a listing that returns
    // "a/b.txt" means "a/b" itself is absent.
    return !s3ObjectSummaries.isEmpty() && StringUtils.equals(s3ObjectSummaries.get(0).getKey(), key)
      ? Optional.of(s3ObjectSummaries.get(0))
      : Optional.<S3ObjectSummary>absent();
  }

  @VisibleForTesting
  ObjectMetadata getS3MetadataViaApi(String bucketName, String key) {
    return s3ApiClient.getObjectMetadata(bucketName, key);
  }

  private Long getBucketLongId(String bucketName) {
    // Throws IllegalStateException if the bucket is not in the cache. Every transform path reaches
    // this through the S3Object constructors.
    Optional<Long> bucketId = context.getBucketIdCache().get(bucketName);

    // Entering this function should guarantee that the bucket is in the cache.
    Preconditions.checkState(bucketId.isPresent());

    return bucketId.get();
  }
}
