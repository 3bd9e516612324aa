/*
 * Unit tests for S3ObjectChangeStateHandler: how it compares sequencer strings and how handle
 * merges one event notification into an object's change state. The fixtures build notifications
 * and states that differ only in event name, sequencer, persisted sequencer and the stored create
 * and delete records, so each assertion turns on ordering alone. The handle tests also check that
 * the state passed in keeps its records while a separate result carries the change.
 */
package com.wellerix.nav.s3.extractor;

import static org.junit.jupiter.api.Assertions.*;

import com.wellerix.nav.s3.model.S3EventNotification;
import com.wellerix.nav.s3.model.S3ObjectChangeState;
import org.joda.time.Instant;
import org.junit.jupiter.api.Test;

class S3ObjectChangeStateHandlerTest {
  private final S3ObjectChangeStateHandler handler = new S3ObjectChangeStateHandler();

  /**
   * Derives the message id from the sequencer, so each sequencer in a test gives a distinct
   * notification for key "k" in bucket "b".
   */
  private static S3EventNotification event(String name, String sequencer) {
    return new S3EventNotification("k", "b", "us-east-1", 1L, new Instant(0), "e", sequencer,
        "id-" + sequencer, name);
  }

  /**
   * persisted is the last stored sequencer; the three trailing flags are all false, so the first
   * one, the flag the transformer test passes as isNew, is off here.
   */
  private static S3ObjectChangeState state(String persisted, S3EventNotification create,
      S3EventNotification delete) {
    return new S3ObjectChangeState(1L, "k", "b", "us-east-1", persisted, create, delete, false,
        false, false);
  }

  @Test
  void sequencersAreComparedAfterRightPaddingTheShorterOne() {
    // The shorter value is padded to the longer one's length: "0B" against "0A5F" is decided at
    // the second character, 'B' above 'A', whatever the padding.
    assertTrue(handler.isFirstSequencerGreaterThanOrEqualSecond("0B", "0A5F"));
    assertFalse(handler.isFirstSequencerGreaterThanOrEqualSecond("0A5F", "0B"));
    // "0A1" padded to "0A10" equals "0A10", so the comparison holds both ways, as the next line
    // checks.
    assertTrue(handler.isFirstSequencerGreaterThanOrEqualSecond("0A1", "0A10"));
    assertTrue(handler.isFirstSequencerGreaterThanOrEqualSecond("0A10", "0A1"));
    // "0A" padded to "0A00" is below "0A01", so equal prefixes alone do not make the first one
    // greater or equal.
    assertFalse(handler.isFirstSequencerGreaterThanOrEqualSecond("0A", "0A01"));
  }

  @Test
  void messageOlderThanPersistedSequencerIsIgnored() {
    // The persisted sequencer "05" is newer than the event's "04", so the result holds neither a
    // create nor a delete record.
    S3ObjectChangeState original = state("05", null, null);
    S3ObjectChangeState result = handler.handle(original, event("ObjectCreated:Put", "04"));
    assertNull(result.getCreateRecord());
    assertNull(result.getDeleteRecord());
    // an equal sequencer is still applied
    assertNotNull(handler.handle(original, event("ObjectCreated:Put", "05")).getCreateRecord());
  }

  @Test
  void newerCreateClearsDeleteAndOlderDeleteIsIgnoredWithoutChangingTheOriginal() {
    S3EventNotification delete = event("ObjectRemoved:Delete", "02");
    S3ObjectChangeState original = state(null, null, delete);
    S3EventNotification create = event("ObjectCreated:Put", "03");
    // The create "03" is newer than the stored delete "02", so it replaces it, and the same
    // notification instance is kept.
    S3ObjectChangeState created = handler.handle(original, create);
    assertSame(create, created.getCreateRecord());
    assertNull(created.getDeleteRecord());
    // original still has no create and the old delete, so handle builds a new state instead of
    // changing its argument.
    assertNull(original.getCreateRecord());
    assertSame(delete, original.getDeleteRecord());

    // The delete "01" is older than the stored create "03", so it is dropped and the create stays.
    S3ObjectChangeState olderDelete = handler.handle(created, event("ObjectRemoved:Delete", "01"));
    assertNull(olderDelete.getDeleteRecord());
    assertSame(create, olderDelete.getCreateRecord());

    // a create older than the delete keeps the delete
    S3ObjectChangeState olderCreate = handler.handle(state(null, null, delete),
        event("ObjectCreated:Put", "01"));
    // The create "01" is older than the delete "02": the delete is kept and the create is recorded
    // next to it.
    assertSame(delete, olderCreate.getDeleteRecord());
    assertNotNull(olderCreate.getCreateRecord());
  }
}
