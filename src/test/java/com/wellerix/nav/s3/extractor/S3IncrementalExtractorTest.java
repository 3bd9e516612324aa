/*
 * Checks that filterMessages keeps only the SQS messages it can turn into object notifications,
 * and which of the others it removes from the list it is given. The context caps the receive count
 * at 3. Bucket b's extraction time is start, and bucket r is in the running set.
 */
package com.wellerix.nav.s3.extractor;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.services.sqs.model.Message;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.model.S3EventNotification;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.joda.time.Instant;
import org.junit.jupiter.api.Test;

class S3IncrementalExtractorTest {

  /**
   * Builds one S3 event record. Its key is URL-encoded, so a%2Fb+c.txt must decode to a/b c.txt.
   */
  private static Message message(String id, String receiveCount, String event, String time,
      String bucket) {
    String body = "{\"Records\":[{\"eventName\":\"" + event + "\",\"eventTime\":\"" + time
        + "\",\"awsRegion\":\"us-east-1\",\"s3\":{\"bucket\":{\"name\":\"" + bucket
        + "\"},\"object\":{\"key\":\"a%2Fb+c.txt\",\"size\":3,\"eTag\":\"x\",\"sequencer\":\"0A\"}}}]}";
    return new Message().withMessageId(id).withBody(body)
        .addAttributesEntry("ApproximateReceiveCount", receiveCount);
  }

  @Test
  void filterMessagesDropsDeletesOrDefersMessages() {
    Properties props = new Properties();
    props.setProperty("nav.s3.sqs.max.receive.count", "3");
    S3ExtractorContext context = S3TestSupport.context(props);
    String start = "2026-12-17T10:00:00.000Z";
    Map<String, S3BucketState> states = Map.of(
        "b", new S3BucketState("b", "us-east-1", null, true, false, Instant.parse(start), true),
        "r", new S3BucketState("r", "us-east-1", null, true, true, Instant.parse(start), false));
    S3IncrementalExtractor extractor = new S3IncrementalExtractor(context, null, null, null,
        new SqsQueue("url", "arn"), "us-east-1", states,
        new S3ObjectChangeStateTransformer(context, null), new S3ObjectChangeStateHandler(),
        new S3EventNotificationFactory(S3TestSupport.mapper()));
    extractor.setBucketExtractionRunningSet(Set.of("r"));

    String later = "2026-12-17T11:00:00.000Z";
    // Each message breaks one rule: a receive count at the cap (3 of 3), a restore event, an event
    // time 1 ms before start, a running bucket, a bucket with no state, or a body that is not
    // JSON. good has a count of 2 and a time equal to start, so it passes both checks.
    List<Message> messages = new ArrayList<>(List.of(
        message("overLimit", "3", "ObjectCreated:Put", later, "b"),
        message("restore", "1", "ObjectRestore:Post", later, "b"),
        message("beforeStart", "1", "ObjectCreated:Put", "2026-12-17T09:59:59.999Z", "b"),
        message("running", "1", "ObjectRemoved:Delete", later, "r"),
        message("unknownBucket", "1", "ObjectCreated:Put", later, "nostate"),
        message("good", "2", "ObjectCreated:Put", start, "b"),
        new Message().withMessageId("notJson").withBody("{")));

    List<S3EventNotification> result = extractor.filterMessages(messages);

    // Only good survives, with its key decoded and its bucket taken from the record.
    assertEquals(1, result.size());
    assertEquals("good", result.get(0).getMessageId());
    assertEquals("a/b c.txt", result.get(0).getObjectKey());
    assertEquals("b", result.get(0).getBucketName());
    // all but the message of the bucket under extraction stay in the list to be deleted
    assertEquals(List.of("overLimit", "restore", "beforeStart", "unknownBucket", "good", "notJson"),
        messages.stream().map(Message::getMessageId).toList());
  }
}
