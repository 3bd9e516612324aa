package com.wellerix.nav.s3.extractor;

import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.model.S3EventNotification;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3ObjectChangeState;
import com.wellerix.nav.s3.model.S3ObjectTransformResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The S3 incremental extractor is responsible for polling SQS messages sent by
 * s3 notification to extract incrementally the catalog.
 */
public class S3IncrementalExtractor extends S3Extractor {
  private static final Logger LOG = LoggerFactory.getLogger(S3IncrementalExtractor.class);

  private final int maxReceiveCount;
  private final NavSqsApiClient sqsClient;
  private final SqsQueue queue;
  private final String region;
  private final S3ObjectChangeStateTransformer transformer;
  private final S3ObjectChangeStateHandler handler;
  private final S3EventNotificationFactory eventFactory;
  /**
   * Keyed by bucket name. A bucket missing from this map makes its messages fail in
   * filterMessages.
   */
  private Map<String, S3BucketState> bucketStates;
  private Set<String> bucketExtractionRunningSet;

  S3IncrementalExtractor(S3ExtractorContext context,
      ElementManager em,
      RelationManager rm,
      NavSqsApiClient sqsClient,
      SqsQueue queue,
      String region,
      Map<String, S3BucketState> bucketStates,
      S3ObjectChangeStateTransformer transformer,
      S3ObjectChangeStateHandler handler,
      S3EventNotificationFactory eventFactory) {
    super(context, new Transaction(em, rm));
    this.sqsClient = sqsClient;
    this.queue = queue;
    this.region = region;
    this.bucketStates = bucketStates;
    this.transformer = transformer;
    this.handler = handler;
    this.eventFactory = eventFactory;
    this.maxReceiveCount = context.getOptions().getS3Options().getSqsMaxReceiveCount();
  }

  /**
   * Extract the catalog incrementally from S3 object change messages on SQS.
   */
  public boolean extract() throws Exception {
    LOG.info("Extraction begin for queue {}", queue.queueUrl);
    try {
      // Initialize perf counters
      numObjects = 0;
      extractionStartTime = Instant.now();
      this.transaction.begin();
      this.bucketExtractionRunningSet =
          generateBucketExtractionRunningSet();
      updateExtractionEndTime();
      // Keep polling while a full batch was received, since the queue might
      // still have more messages.
      boolean nextBatchNeeded;
      do {
        List<Message> messages = pollMessages();
        // Uses >= because pollMessages can return more than the batch size.
        nextBatchNeeded =
            messages.size() >= context.getOptions().getS3Options()
                .getS3IncrementalExtractorBatchSize();

        // Filter out and delete messages from buckets which are currently
        // being extracted and messages which happened before the bulk
        // extraction.
        List<S3EventNotification> changeMessages = filterMessages(messages);

        // Several messages on the same object collapse into one state, so each object is persisted
        // at most once per batch.
        Map<String, S3ObjectChangeState> compressedStateMap =
            combineChangeMessage(changeMessages);

        /**
         * Some messages have 0 contribution in persisting the S3 resources after their
         * processing. For example, out of order create messages can have 0 effect
         * in the latest object state. Keep track of such messageIds, called inconsistent
         * messages, and exclude them from deletion.
         */
        Set<String> inconsistentMessageIdSet =
            processObjectStates(compressedStateMap);

        // The batch is committed before its messages are deleted, so a later failure loses none
        // of their changes.
        transaction.softCommit();
        // Delete all polled messages except the inconsistent ones
        deleteMessages(messages, inconsistentMessageIdSet);

        if (context.getOptions().getDevOptions().doPerformanceProfiling()) {
          LOG.debug(
              "Incremental extraction profiling: Processed {} messages from {}. Extracted {} objects "
                  + "in {} ms.",
              messages.size(), queue.queueUrl, numObjects,
              System.currentTimeMillis() - extractionStartTime.getMillis());
        }
      } while (nextBatchNeeded);
      // Reached only if every batch finished without an exception.
      updateIncrementalExtractionFinishedStates();
    } finally {
      LOG.info(
          "Extraction finished for queue {}. Extracted {} objects " + "in {} ms.",
          queue.queueUrl, numObjects,
          System.currentTimeMillis() - extractionStartTime.getMillis());
      this.transaction.close();
    }
    return true;
  }

  /**
   * Polls messages from AWS SQS until the queue returns no more messages or
   * the batch size is reached.
   */
  List<Message> pollMessages() {
    ReceiveMessageRequest receiveMessageRequest =
        new ReceiveMessageRequest(queue.queueUrl)
            .withAttributeNames("ApproximateReceiveCount")
            .withMaxNumberOfMessages(10);
    List<Message> messages = Lists.newLinkedList();
    List<Message> receivedMessages;
    do {
      receivedMessages =
          this.sqsClient.receiveMessage(receiveMessageRequest).getMessages();
      messages.addAll(receivedMessages);
    } while (!receivedMessages.isEmpty()
        && messages.size() < context.getOptions().getS3Options()
            .getS3IncrementalExtractorBatchSize());
    return messages;
  }

  List<S3EventNotification> filterMessages(List<Message> messages) {
    List<S3EventNotification> changeMessages = Lists.newArrayList();
    Iterator<Message> messageIterator = messages.iterator();
    while (messageIterator.hasNext()) {
      Message message = messageIterator.next();
      try {
        // Handle exceptional cases, regardless of transactional context. In
        // any case of error, the message will be skipped and inserted into
        // the messages-to-be-deleted list.
        if (isOverMaxReceiveCount(message)) {
          LOG.trace(
              "Message is over the max receive count of {}. The message is skipped and tracked for deletion. {}",
              maxReceiveCount, message.getBody());
          continue;
        }
        S3EventNotification eventNotification =
            eventFactory.createNotification(message.getMessageId(), message.getBody());
        if (!isSupportedEventType(eventNotification)) {
          LOG.trace(
              "Message event type is not supported. The message is skipped and tracked for deletion. {}",
              message.getBody());
          continue;
        }
        String bucketName = eventNotification.getBucketName();
        // A bucket with no entry in bucketStates throws a NullPointerException here. The catch
        // below treats it like a parse failure, so the message is deleted.
        if (isChangeEventBeforeBucketExtraction(bucketName,
            eventNotification.getEventTime())) {
          LOG.trace(
              "Message happened before bucket extraction and is skipped and tracked for deletion. {}",
              message.getBody());
          continue;
        }
        if (isBucketExtractionRunning(bucketName)) {
          LOG.trace(
              "Message skipped because bucket extraction is running for this object. {}",
              message.getBody());
          // Removing the message from the list keeps it out of deleteMessages, so SQS redelivers
          // it after the visibility timeout.
          messageIterator.remove();
          continue;
        }

        // Once it has been verified that the change message is applicable,
        // apply it
        LOG.trace("Applying message: {}", message.getBody());
        changeMessages.add(eventNotification);
      } catch (Exception e) {
        // If an exception has occurred, it will be tracked for deletion.
        LOG.trace(
            "Failed to parse message. Message is skipped and tracked for deletion. {}",
            message.getBody());
      }
    }
    return changeMessages;
  }

  /**
   * Combines change messages into object states. This method compresses
   * multiple messages on a single object into one.
   *
   * @return a map from object identity to the combined object change state.
   */
  Map<String, S3ObjectChangeState> combineChangeMessage(
      List<S3EventNotification> messages) {
    Map<String, S3ObjectChangeState> objectIdToStateMap = Maps.newHashMap();
    for (S3EventNotification message : messages) {
      String objectIdentity = S3IdGenerator
          .generateObjectIdentity(context.getSource(), message.getBucketName(),
              message.getObjectKey());
      S3ObjectChangeState state = objectIdToStateMap.get(objectIdentity);
      if (state == null) {
        // The first message for an identity seeds the state from the persisted object, if one
        // exists.
        String sequencer = null;
        boolean isImplicit = false;
        Boolean isDeleted = false;
        Optional<S3Object> s3Object = context.getDao().fetchObjectByIdentity(objectIdentity, transaction.getEm());
        Long objectId;
        if (s3Object.isPresent()) {
          sequencer = s3Object.get().getSequencer();
          objectId = s3Object.get().getId();
          isDeleted = s3Object.get().isDeleted();
          isImplicit = s3Object.get().isImplicit();
        } else {
          // A new id is drawn for every unseen identity, even if the object is later filtered out
          // or never persisted.
          objectId = context.getSequenceGenerator().getNextElementId();
        }
        state =
            new S3ObjectChangeState(objectId, message.getObjectKey(),
                message.getBucketName(), message.awsRegion, sequencer, null,
                null, !s3Object.isPresent(), isImplicit, isDeleted);
        objectIdToStateMap.put(objectIdentity, state);
      }
      // handle returns a copy, so the map entry is replaced rather than changed in place.
      S3ObjectChangeState updatedState = handler.handle(state, message);
      objectIdToStateMap.put(objectIdentity, updatedState);
    }
    return objectIdToStateMap;
  }

  /**
   * Processes object states and persists appropriate objects and relations into
   * the database.
   */
  Set<String> processObjectStates(
      Map<String, S3ObjectChangeState> compressedStateMap) {
    // Transform state to object
    Set<String> inconsistentMessageIdSet = Sets.newHashSet();
    for (S3ObjectChangeState changeState : compressedStateMap.values()) {
      if (isChangeStateUpToDate(changeState)) {
        continue;
      }
      S3ObjectTransformResult transformResult = transformer.transform(changeState);
      // The skip id is recorded before filtering, so it is kept on the queue even when the object
      // is filtered out.
      if (transformResult.getSkipMessageId().isPresent()) {
        inconsistentMessageIdSet.add(transformResult.getSkipMessageId().get());
      }
      if (transformResult.getS3Object().isPresent()) {
        // Filtered objects are not persisted, but their messages are still deleted.
        if (!context.getFilters().accept(transformResult.getS3Object().get(), context.getSource())) {
          continue;
        }
        if (changeState.isNewObject()) {
          persistObject(transformResult.getS3Object().get(), false);
          Optional<Long> s3BucketId =
              context.getBucketIdCache().get(changeState.getBucketName());
          // Throws IllegalStateException if the bucket id is not cached, which ends the whole
          // extraction.
          Preconditions.checkState(s3BucketId.isPresent());
          this.persistParentChildRelation(transformResult.getS3Object().get(),
              s3BucketId.get());
        } else {
          persistObject(transformResult.getS3Object().get(), false);
        }
      }
    }
    return inconsistentMessageIdSet;
  }

  /**
   * Deletes SQS messages from a queue. These messages have already been
   * processed and persisted into the database.
   */
  private void deleteMessages(List<Message> messages,
      Set<String> inconsistentMessageIdSet) {
    Collection<DeleteMessageBatchRequestEntry> deleteMessageEntries =
        Sets.newHashSet();
    for (Message message : messages) {
      if (inconsistentMessageIdSet.contains(message.getMessageId())) {
        continue;
      }
      deleteMessageEntries.add(new DeleteMessageBatchRequestEntry()
          .withId(message.getMessageId())
          .withReceiptHandle(message.getReceiptHandle()));

      // Perform batch request when reaching max allowed size
      if (deleteMessageEntries.size() == 10) {
        this.sqsClient.deleteMessageBatch(new DeleteMessageBatchRequest()
            .withQueueUrl(queue.queueUrl).withEntries(deleteMessageEntries));
        deleteMessageEntries = Sets.newHashSet();
      }
    }

    // Do the final delete message batch request for leftover messages.
    if (!deleteMessageEntries.isEmpty()) {
      this.sqsClient.deleteMessageBatch(new DeleteMessageBatchRequest()
          .withQueueUrl(queue.queueUrl).withEntries(deleteMessageEntries));
    }
  }

  private void updateIncrementalExtractionFinishedStates() {
    for (S3BucketState bucketState : this.bucketStates.values()) {
      // Update for the same region as incremental extractor since the region is
      // associated with the incremental extractor instance
      if (!isBucketExtractionRunning(bucketState.bucketName)
          && this.region.equals(bucketState.region)) {
        bucketState.lastSuccessfulExtractionTime = extractionEndTime;
      }
    }
  }

  private boolean isBucketExtractionRunning(String bucketName) {
    return this.bucketExtractionRunningSet.contains(bucketName);
  }

  private boolean isChangeEventBeforeBucketExtraction(String bucketName,
      Instant eventTime) {
    Instant bucketExtractionTime =
        this.bucketStates.get(bucketName).bucketExtractionStartTime;
    // A null start time throws here; inside filterMessages it is caught and the message is
    // deleted.
    Preconditions.checkNotNull(bucketExtractionTime,
        "BulkExtractionTime cannot be null. Malformeds3 states file could cause this.");
    return eventTime.isBefore(bucketExtractionTime);
  }

  private Set<String> generateBucketExtractionRunningSet() {
    Set<String> bucketExtractionRunningSet = Sets.newHashSet();
    for (S3BucketState bucketState : this.bucketStates.values()) {
      // Filter by region because isBucketExtractionRunning only consults the
      // bucket extraction which take place in this instance region
      if (bucketState.isBucketExtractionRunning
          && this.region.equals(bucketState.region)) {
        bucketExtractionRunningSet.add(bucketState.bucketName);
      }
    }
    LOG.debug("Current bucketExtractionRunningSet: {}",
        bucketExtractionRunningSet);
    return bucketExtractionRunningSet;
  }

  @VisibleForTesting
  void setBucketExtractionRunningSet(Set<String> bucketExtractionRunningSet) {
    this.bucketExtractionRunningSet = bucketExtractionRunningSet;
  }

  /**
   * Check if the change message has a supported event type.
   * 
   * @param changeMessage event notification.
   * @return whether this message is a supported event type.
   */
  private boolean isSupportedEventType(S3EventNotification changeMessage) {
    // A null or empty event name counts as unsupported, so the message is deleted.
    return !Strings.isNullOrEmpty(changeMessage.getEventName())
        && (changeMessage.getEventName().startsWith("ObjectCreated") || changeMessage
            .getEventName().startsWith("ObjectRemoved"));
  }

  /**
   * Verify whether a {@link S3ObjectChangeState} is empty.
   */
  private boolean isChangeStateUpToDate(S3ObjectChangeState state) {
    // If both create and delete records are empty, this state is not altering
    // the persisted state and not interesting.
    return !(state.getCreateRecord() != null || state.getDeleteRecord() != null);
  }

  /**
   * Check if the message has reached the allowed maxReceiveCount. Such
   * messages are dropped instead of being retried, since SQS would keep
   * delivering them.
   * 
   * @param message received SQS message
   * @return whether the number of times the message has been received has
   * reached the limit.
   */
  private boolean isOverMaxReceiveCount(Message message) {
    String receiveCount =
        message.getAttributes().get("ApproximateReceiveCount");
    // A missing or empty attribute never drops the message. With a max of 3, the third receipt
    // drops it. A non-numeric value throws and is caught by filterMessages.
    return !Strings.isNullOrEmpty(receiveCount)
        && Integer.parseInt(receiveCount) >= maxReceiveCount;
  }
}
