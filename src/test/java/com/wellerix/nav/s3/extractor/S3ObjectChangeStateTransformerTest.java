/*
 * Unit tests for S3ObjectChangeStateTransformer, which turns a change state into an optional
 * S3Object to store and an optional message id to skip. The S3 client is an anonymous
 * NavS3ApiClient whose listObjects returns at most one summary, for listedKey, and whose
 * getObjectMetadata counts its calls and returns fixed user metadata and encryption. The context
 * from S3TestSupport maps bucket "b" to id 7 and sets run id "run-1". Listing, metadata and event
 * values all differ, so each assertion shows which source filled a field.
 */
package com.wellerix.nav.s3.extractor;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.model.S3EventNotification;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3ObjectChangeState;
import com.wellerix.nav.s3.model.S3ObjectTransformResult;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import org.joda.time.Instant;
import org.junit.jupiter.api.Test;

class S3ObjectChangeStateTransformerTest {
  /**
   * Key the fake listing returns; null gives an empty listing. Each test sets it before calling
   * transform.
   */
  private String listedKey;
  /**
   * Counts getObjectMetadata calls, so tests can check that metadata is only fetched for a create
   * whose key is listed.
   */
  private int metadataCalls;

  private final NavS3ApiClient client =
      new NavS3ApiClient(null, null, new ApiCounter(new AtomicLong(), Long.MAX_VALUE)) {
        @Override
        public ObjectListing listObjects(ListObjectsRequest request) {
          // The object's own key is used as the list prefix, so a listing can also return other
          // keys that start with it, such as "a/b.txt".
          assertEquals("a/b", request.getPrefix());
          ObjectListing listing = new ObjectListing();
          if (listedKey != null) {
            S3ObjectSummary summary = new S3ObjectSummary();
            summary.setKey(listedKey);
            summary.setSize(42L);
            summary.setETag("api-etag");
            // 5000 ms here against 1000 ms in CREATE tells apart a lastModified taken from the
            // listing and one taken from the event.
            summary.setLastModified(new Date(5000L));
            summary.setOwner(new Owner("owner-id", "owner-name"));
            summary.setStorageClass("STANDARD");
            listing.getObjectSummaries().add(summary);
          }
          return listing;
        }

        @Override
        public ObjectMetadata getObjectMetadata(String bucketName, String key) {
          metadataCalls++;
          ObjectMetadata metadata = new ObjectMetadata();
          metadata.addUserMetadata("color", "red");
          metadata.setSSEAlgorithm("AES256");
          return metadata;
        }
      };
  private final S3ObjectChangeStateTransformer transformer =
      new S3ObjectChangeStateTransformer(S3TestSupport.context(new Properties()), client);

  /**
   * Size 3, event time 1000, etag "ev-etag" and sequencer "0A" all differ from the listing's 42,
   * 5000 and "api-etag".
   */
  private static final S3EventNotification CREATE = new S3EventNotification("a/b", "b",
      "us-east-1", 3L, new Instant(1000L), "ev-etag", "0A", "create-id", "ObjectCreated:Put");
  /**
   * Has no size or etag, a later time (2000) and the higher sequencer "0B".
   */
  private static final S3EventNotification DELETE = new S3EventNotification("a/b", "b",
      "us-east-1", null, new Instant(2000L), null, "0B", "delete-id", "ObjectRemoved:Delete");

  /**
   * Wraps the records in a state with id 9 for key "a/b" in bucket "b" and no persisted sequencer;
   * isNew is the flag the tests vary.
   */
  private S3ObjectTransformResult transform(S3EventNotification create,
      S3EventNotification delete, boolean isNew) {
    return transformer.transform(new S3ObjectChangeState(9L, "a/b", "b", "us-east-1", null,
        create, delete, isNew, false, false));
  }

  @Test
  void deleteRecords() {
    // A delete-only state that is new yields no object, only the delete's message id to skip.
    S3ObjectTransformResult waiting = transform(null, DELETE, true);
    assertFalse(waiting.getS3Object().isPresent());
    assertEquals("delete-id", waiting.getSkipMessageId().get());

    // The same delete on a state that is not new yields a deleted object with time 2000, sequencer
    // "0B", id 9 and parent id 7, the cached bucket id.
    S3ObjectTransformResult deleteOnly = transform(null, DELETE, false);
    S3Object deleted = deleteOnly.getS3Object().get();
    assertFalse(deleteOnly.getSkipMessageId().isPresent());
    assertTrue(deleted.isDeleted());
    assertEquals(2000L, deleted.getDeleteTime());
    assertEquals("0B", deleted.getSequencer());
    assertEquals(9L, deleted.getId());
    assertEquals(7L, deleted.getFirstClassParentId());
    assertEquals(S3IdGenerator.generateObjectIdentity(S3TestSupport.SOURCE, "b", "a/b"),
        deleted.getIdentity());

    // With both records, the object is deleted with the delete's time and sequencer but keeps the
    // create's etag.
    S3ObjectTransformResult both = transform(CREATE, DELETE, true);
    S3Object createdThenDeleted = both.getS3Object().get();
    assertFalse(both.getSkipMessageId().isPresent());
    assertTrue(createdThenDeleted.isDeleted());
    assertEquals(2000L, createdThenDeleted.getDeleteTime());
    assertEquals("0B", createdThenDeleted.getSequencer());
    assertEquals("ev-etag", createdThenDeleted.getETag());
    // None of the three delete cases fetched metadata.
    assertEquals(0, metadataCalls);
  }

  @Test
  void createOfListedObjectUsesListingAndMetadata() {
    // The listing returns exactly the event's key, so the object counts as found by the API.
    listedKey = "a/b";
    S3ObjectTransformResult result = transform(CREATE, null, true);
    S3Object object = result.getS3Object().get();
    assertFalse(result.getSkipMessageId().isPresent());
    // Size, etag, lastModified, owner and storage class come from the listing; properties and
    // encryption from getObjectMetadata; the sequencer from the event; the run id from the
    // context.
    assertEquals(42L, object.getSize());
    assertEquals("api-etag", object.getETag());
    assertEquals(new Instant(5000L), object.getLastModified());
    assertEquals("owner-name", object.getOwner());
    assertEquals("owner-id", object.getOwnerId());
    assertEquals("STANDARD", object.getStorageClass());
    assertEquals(Map.of("color", "red"), object.getTechnicalProperties());
    assertEquals("AES256", object.getEncryption());
    assertEquals("0A", object.getSequencer());
    assertEquals("run-1", object.getExtractorRunId());
    assertFalse(object.isDeleted());
    // An object that is not deleted has delete time 0.
    assertEquals(0L, object.getDeleteTime());
  }

  @Test
  void createOfUnlistedObjectUsesCreateRecordAndKeepsItsMessage() {
    // null gives an empty listing and "a/b.txt" matches the prefix but not the key; both count as
    // unlisted.
    for (String listed : new String[] {null, "a/b.txt"}) {
      listedKey = listed;
      S3ObjectTransformResult result = transform(CREATE, null, true);
      S3Object object = result.getS3Object().get();
      // An unlisted create takes its fields from the event, and its message id is returned to
      // skip.
      assertEquals("create-id", result.getSkipMessageId().get());
      assertEquals(3L, object.getSize());
      assertEquals("ev-etag", object.getETag());
      assertEquals(new Instant(1000L), object.getLastModified());
      assertEquals("0A", object.getSequencer());
      assertFalse(object.isDeleted());
    }
    assertEquals(0, metadataCalls);

    // A state with neither record yields neither an object nor a message id.
    S3ObjectTransformResult empty = transform(null, null, false);
    assertFalse(empty.getS3Object().isPresent());
    assertFalse(empty.getSkipMessageId().isPresent());
  }
}
