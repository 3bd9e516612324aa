package com.wellerix.nav.s3.extractor;

import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ConditionFactory;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all SQS queue related communication. This includes creating the queue and configuring it.
 */
class SqsManager {

  private static final Logger LOG = LoggerFactory.getLogger(SqsManager.class);

  private final String sqsQueueName;
  private final NavSqsApiClient sqsClient;
  
  public SqsManager(NavSqsApiClient sqsClient, S3ExtractorContext context) {
    this.sqsClient = sqsClient;
    // The queue name is the instance id followed by a fixed suffix. findOrCreateQueue only finds
    // queues named this way, so changing the format leaves an existing queue unfound and creates a
    // new one.
    this.sqsQueueName = context.getOptions().getInstanceId() + "nav-s3-queue";
  }

  /**
   * Creates the queue with the configuration necessary to catch S3 events from all buckets.
   * @return a representation of the setup queue
   */
  public SqsQueue createQueue() {
    return createQueue(sqsQueueName);
  }

  /**
   * Creates the queue with the configuration necessary to catch S3 events from all buckets.
   * @param queueName the queue name to use
   * @return a representation of the setup queue
   */
  public SqsQueue createQueue(String queueName) {
    // The queue is created without attributes. Retention, visibility and policy are applied
    // afterwards through SetQueueAttributes.
    CreateQueueResult result = sqsClient.createQueue(new CreateQueueRequest().withQueueName(queueName));
    String queueUrl = result.getQueueUrl(); // a full URL
    // Need to get the ARN for policy creation
    String queueArn = getQueueArn(queueUrl);

    // Now update the queue with all of the necessary attributes
    sqsClient.setQueueAttributes(new SetQueueAttributesRequest()
      .withQueueUrl(queueUrl)
      .withAttributes(getS3IncrementalQueueAttribute(queueArn)));

    return new SqsQueue(queueUrl, queueArn);
  }

  /**
   * Finds and returns the existing queue or creates a new queue if an existing one could not
   * be found.
   * @return a representation of the setup queue
   */
  public SqsQueue findOrCreateQueue() {
    Optional<SqsQueue> queue = findQueue(sqsQueueName);

    if (queue.isPresent()) {
      return queue.get();
    }

    return createQueue();
  }

  public Optional<SqsQueue> findQueue(String queueName) {
    try {
      // A missing queue surfaces as QueueDoesNotExistException and maps to absent. Any other
      // exception propagates to the caller.
      String queueUrl = sqsClient.getQueueUrl(queueName).getQueueUrl();
      return Optional.of(new SqsQueue(queueUrl, getQueueArn(queueUrl)));
    } catch (QueueDoesNotExistException e) {
      return Optional.absent();
    }
  }

  public Optional<SqsQueue> getQueueByQueueUrl(String queueUrl) {
    try {
      // Only the ARN lookup can fail here, because the URL is taken as given.
      String queueArn = getQueueArn(queueUrl);
      return Optional.of(new SqsQueue(queueUrl, queueArn));
    } catch (QueueDoesNotExistException e) {
      LOG.error("Unable to find queue: {}", queueUrl, e);
      return Optional.absent();
    }
  }

  private String getQueueArn(String queueUrl) {
    // Only the QueueArn attribute is requested, so the returned map holds just that key.
    return sqsClient.getQueueAttributes(queueUrl, Lists.newArrayList("QueueArn"))
      .getAttributes()
      .get("QueueArn");
  }

  private Map<String, String> getS3IncrementalQueueAttribute(String queueArn) {
    Map<String, String> attributes = getBasicQueueAttributes();
    // Allow any S3 bucket of the queue's account to post a message to the queue.
    attributes.put("Policy", getAllowS3ResourcePolicy(queueArn));

    return attributes;
  }

  private Map<String, String> getBasicQueueAttributes() {
    // 1209600 seconds is 14 days, the SQS maximum. The visibility timeout is 10 * 60 = 600
    // seconds. A wait time of 0 keeps ReceiveMessage on short polling.
    Map<String, String> attributes = Maps.newHashMap();
    // Number of seconds that Amazon SQS retains a message
    attributes.put("MessageRetentionPeriod", String.valueOf(1209600)); // max = 2 weeks
    // Number of seconds the ReceiveMessage action waits for a message to arrive
    // Allow short polling.
    attributes.put("ReceiveMessageWaitTimeSeconds", String.valueOf(0));
    // Length of time (in seconds) that a consuming component can process and delete a message
    attributes.put("VisibilityTimeout", String.valueOf(10 * 60)); // 10 minutes

    return attributes;
  }

  private String getAllowS3ResourcePolicy(String queueArn) {
    // Any principal may send, but only with a source ARN matching any S3 bucket and a source
    // account equal to the account in the queue's ARN.
    Statement statement = new Statement(Statement.Effect.Allow)
      .withPrincipals(Principal.All)
      .withActions(SQSActions.SendMessage)
      .withResources(new Resource(queueArn))
      .withConditions(ConditionFactory.newSourceArnCondition("arn:aws:s3::*:*"), // '*' means any bucket
        new StringCondition(StringCondition.StringComparisonType.StringEquals, "aws:SourceAccount",
          getAccountId(queueArn)));
    Policy policy = new Policy().withStatements(statement);

    return policy.toJson();
  }

  // The account ID is the fifth field of an ARN: arn:partition:service:region:account:resource
  private static String getAccountId(String arn) {
    // For example, "arn:aws:sqs:us-east-1:123456789012:q" gives "123456789012". An ARN with fewer
    // than five fields throws ArrayIndexOutOfBoundsException.
    return arn.split(":")[4];
  }
}
