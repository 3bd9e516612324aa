package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.s3.model.S3EventNotification;
import com.wellerix.nav.s3.model.S3ObjectChangeState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;

/**
 * Compress objects based on change messages and the previous object state.
 *
 */
class S3ObjectChangeStateHandler {

  /**
   * Handles a {@link S3EventNotification} and updates the
   * {@link S3ObjectChangeState} with information from the message.
   * 
   */
  S3ObjectChangeState handle(S3ObjectChangeState state,
      S3EventNotification message) {
    // Work on a copy so that the original object change state is left
    // unchanged.
    S3ObjectChangeState updatedState = new S3ObjectChangeState(state);
    // A message older than the persisted sequencer leaves the state unchanged. A message with an
    // equal sequencer is still applied.
    if (Strings.isNullOrEmpty(updatedState.getPersistedSequencer())
        || isFirstSequencerGreaterThanOrEqualSecond(
            message.getObjectSequencer(), state.getPersistedSequencer())) {
      if (isCreatedEvent(message.eventName)) {
        handleCreateEvent(updatedState, message);
      } else if (isDeletedEvent(message.eventName)) {
        handleDeleteEvent(updatedState, message);
      }
    }
    return updatedState;
  }

  /**
   * Changes state for CREATE events. Because only one create or delete will be
   * the latest operation on an object path, this method gives precedence to the
   * newer message, based on the sequencer value.
   */
  @VisibleForTesting
  void handleCreateEvent(S3ObjectChangeState state, S3EventNotification message) {
    String messageSequencer = message.getObjectSequencer();
    if (state.getCreateRecord() == null
        || isFirstSequencerGreaterThanOrEqualSecond(messageSequencer, state
            .getCreateRecord().getObjectSequencer())) {
      // An equal sequencer replaces the existing create record.
      state.setCreateRecord(message);
      // Deletion is verified to be preceding this create event so we clear
      // the delete record
      if (state.getDeleteRecord() != null
          && isFirstSequencerGreaterThanOrEqualSecond(messageSequencer, state
              .getDeleteRecord().getObjectSequencer())) {
        // A delete with a sequencer newer than this create is kept.
        state.setDeleteRecord(null);
      }
    }
  }

  /**
   * Changes state for remove events. The delete record is replaced only if the
   * message sequencer is not older than both the current delete record and the
   * current create record.
   */
  @VisibleForTesting
  void handleDeleteEvent(S3ObjectChangeState state, S3EventNotification message) {
    String messageSequencer = message.getObjectSequencer();
    // Only process delete events forward in time, compared to the previous
    // delete operation
    if ((state.getDeleteRecord() == null
        || isFirstSequencerGreaterThanOrEqualSecond(messageSequencer,
            state.getDeleteRecord().getObjectSequencer()))
    // Only process delete messages forward in time compared to the create
    // record.
        && (state.getCreateRecord() == null
            || isFirstSequencerGreaterThanOrEqualSecond(messageSequencer, state
                .getCreateRecord().getObjectSequencer()))) {
      // If the delete and create sequencers are equal, the outcome depends on arrival order: a
      // create arriving later clears the delete.
      state.setDeleteRecord(message);
    }
  }

  /**
   * Check if eventName corresponds to a creation event.
   * 
   * @param eventName event name sent by S3 Events.
   * @return true if this is a creation event.
   */
  private boolean isCreatedEvent(String eventName) {
    return eventName.startsWith("ObjectCreated");
  }

  /**
   * Check if eventName corresponds to a deletion event.
   * 
   * @param eventName event name sent by S3 Events.
   * @return true if this is a deletion event.
   */
  private boolean isDeletedEvent(String eventName) {
    return eventName.startsWith("ObjectRemoved");
  }

  @VisibleForTesting
  boolean isFirstSequencerGreaterThanOrEqualSecond(String first, String second) {
    // Either argument being null throws a NullPointerException.
    int firstLength = first.length();
    int secondLength = second.length();
    if (firstLength < secondLength) {
      // Pads the shorter value with '0' on the right, then compares as strings. "0B" vs "0A5F"
      // becomes "0B00" vs "0A5F", so the result is true. "0A1" vs "0A10" counts as equal.
      first = rightPadSequencer(first, secondLength - firstLength);
    } else if (firstLength > secondLength) {
      second = rightPadSequencer(second, firstLength - secondLength);
    }
    // First is lexicographically greater than or equal than/to second
    return first.compareTo(second) >= 0;
  }

  private String rightPadSequencer(String sequencer, int numZeros) {
    return StringUtils.rightPad(sequencer, sequencer.length() + numZeros, '0');
  }
}
