/*
 * Wraps the SQS client of one region so that each queue operation the extractor uses is counted
 * against the same limit as the S3 calls: creating a queue, looking up its URL, reading or setting
 * its attributes, receiving messages and deleting them in batches.
 */
package com.wellerix.nav.s3.extractor;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesResult;

import java.util.List;

/**
 * SQS client that increments the api call count upon invocation. Every method counts one call
 * against the shared limit before delegating. Past the limit it throws without sending the request.
 */
public class NavSqsApiClient {
  private AmazonSQSClient sqs;
  /**
   * Shared with the S3 client and with the SQS clients of other regions built by the same factory.
   */
  private ApiCounter counter;

  public NavSqsApiClient(AmazonSQSClient sqs, ApiCounter counter) {
    this.sqs = sqs;
    this.counter = counter;
  }

  public CreateQueueResult createQueue(CreateQueueRequest request) {
    counter.incrementApiCount();
    return sqs.createQueue(request);
  }

  public SetQueueAttributesResult setQueueAttributes(SetQueueAttributesRequest request) {
    counter.incrementApiCount();
    return sqs.setQueueAttributes(request);
  }

  public GetQueueUrlResult getQueueUrl(String queueName) {
    counter.incrementApiCount();
    return sqs.getQueueUrl(queueName);
  }

  public GetQueueAttributesResult getQueueAttributes(String queueUrl, List<String> attributeNames) {
    counter.incrementApiCount();
    return sqs.getQueueAttributes(queueUrl, attributeNames);
  }

  /**
   * A receive counts as one call even when it returns no messages, so polling an empty queue still
   * uses up the limit.
   */
  public ReceiveMessageResult receiveMessage(ReceiveMessageRequest request) {
    counter.incrementApiCount();
    return sqs.receiveMessage(request);
  }

  /**
   * One batch counts as a single call however many entries it holds; e.g. a batch of ten deletes
   * raises the count by 1.
   */
  public DeleteMessageBatchResult deleteMessageBatch(DeleteMessageBatchRequest request) {
    counter.incrementApiCount();
    return sqs.deleteMessageBatch(request);
  }
}
