/*
 * End-to-end tests of the extraction service: each test starts AwsStandIn on any free port, points
 * an S3 client and the NavServer options at its endpoint, runs one or more cycles, and reads the
 * results from the server's "entities" and "relations" Solr cores and from the JSON state files
 * under the data directory. The server is built on the first cycle and kept, and the tests change
 * options between cycles, relying on later cycles seeing these changes. Run and API-count
 * bookkeeping is checked through the extractorRunId in source-S3.json and apiCount in S3.json.
 */
package com.wellerix.nav.server;

import static org.junit.jupiter.api.Assertions.*;

import awsstandin.AwsStandIn;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.QueueConfiguration;
import com.amazonaws.services.s3.model.S3Event;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.s3_extractor.shaded.fasterxml.jackson.databind.JsonNode;
import com.s3_extractor.shaded.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each extraction the service does, run through NavServer on a catalog in a temporary
 * directory, against the AWS stand-in.
 */
class ExtractionJobsTest {
  /**
   * Queue name the automatic setup is expected to create in each region that holds a bucket.
   */
  private static final String QUEUE = "nav1-nav-s3-queue";

  @TempDir
  Path dir;
  private AwsStandIn aws;
  private AmazonS3Client s3;
  private final Properties options = new Properties();
  private NavServer server;

  @BeforeEach
  void startAws() throws Exception {
    // Port 0 picks any free port; endpoint() reports the one chosen.
    aws = AwsStandIn.start(0);
    s3 = new AmazonS3Client(new BasicAWSCredentials("k", "s"));
    s3.setEndpoint(aws.endpoint());
    // Path-style access puts the bucket name in the URL path, so every bucket is reached through
    // the one local endpoint.
    s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
    options.setProperty("nav.data.dir", dir.toString());
    options.setProperty("nav.s3.aws.access.key", "k");
    options.setProperty("nav.s3.aws.secret.key", "s");
    options.setProperty("nav.s3.aws.endpoint", aws.endpoint());
  }

  @AfterEach
  void stop() {
    // server is still null if a test failed before its first cycle.
    if (server != null) {
      server.close();
    }
    aws.stop();
  }

  @Test
  void serviceQueuesACycleOnlyWhenEnabledUnpausedWithKeysAndNoneRunning() throws Exception {
    // Paused, disabled and a missing secret key are checked one after another; each must make
    // runCycle queue nothing.
    options.setProperty("nav.extractors.paused", "S3");
    server = new NavServer(new NavOptions(options));
    assertTrue(server.runCycle().isEmpty());
    server.close();
    options.remove("nav.extractors.paused");
    server = new NavServer(new NavOptions(options));
    // Set after the server was built, so this shows that runCycle reads the current options.
    options.setProperty("nav.s3.extractor.enabled", "false");
    assertTrue(server.runCycle().isEmpty());
    options.remove("nav.s3.extractor.enabled");
    options.remove("nav.s3.aws.secret.key");
    assertTrue(server.runCycle().isEmpty());
    options.setProperty("nav.s3.aws.secret.key", "s");
    s3.createBucket("bkt");
    List<Future<?>> first = server.runCycle();
    assertEquals(1, first.size());
    // While the first task has not finished, a further cycle queues nothing.
    assertTrue(server.runCycle().isEmpty(), "the last cycle still runs");
    // Once it has finished, the bucket is stored and a new cycle is queued again.
    first.get(0).get();
    assertEquals(1, docs("entities", "originalName:bkt").size());
    assertEquals(1, server.runCycle().size());
  }

  @Test
  void fullExtractionStoresBucketsObjectsMetadataAndParents() throws Exception {
    s3.createBucket(new CreateBucketRequest("photos", "eu-west-1"));
    s3.createBucket("logs");
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.addUserMetadata("camera", "x100");
    metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
    // 10 bytes become size 10, the user metadata "camera" becomes field "tp_camera", and AES-256
    // becomes "AES256".
    s3.putObject("photos", "2026/summer/beach.jpg", new ByteArrayInputStream(new byte[10]), metadata);
    s3.putObject("photos", "readme.txt", "hello");
    // "app/" is stored as an object, unlike "2026/" and "2026/summer/", which exist only as parts
    // of a key.
    s3.putObject("logs", "app/", "");
    s3.putObject("logs", "app/today.log", "log");
    cycle();

    SolrDocument photos = entity("originalName:photos");
    assertEquals("S3BUCKET", photos.get("type"));
    assertEquals("eu-west-1", photos.get("region"));
    assertEquals("standin", photos.get("owner"));
    SolrDocument beach = entity("fileSystemPath:\"2026/summer/beach.jpg\"");
    assertEquals(10L, beach.get("size"));
    assertEquals(s3.getObjectMetadata("photos", "2026/summer/beach.jpg").getETag(), beach.get("eTag"));
    assertEquals("x100", beach.get("tp_camera"));
    assertEquals("AES256", beach.get("encryption"));
    assertEquals("STANDARD", beach.get("storageClass"));
    assertEquals("standin", beach.get("owner"));
    assertNotNull(beach.get("lastModified"));
    assertEquals("s3a://photos/2026/summer/", beach.get("parentPath"));

    // The folders made from beach.jpg's key are flagged implicit; "app/" below is not.
    SolrDocument summer = entity("fileSystemPath:\"2026/summer/\"");
    SolrDocument year = entity("fileSystemPath:\"2026/\"");
    assertEquals(true, summer.get("implicit"));
    assertEquals(true, year.get("implicit"));
    // Each level links to the next: beach.jpg, "2026/summer/", "2026/", then the bucket.
    assertParent(beach, summer, "DIRECTORY");
    assertParent(summer, year, "DIRECTORY");
    assertParent(year, photos, "S3BUCKET");
    assertParent(entity("fileSystemPath:\"readme.txt\""), photos, "S3BUCKET");
    SolrDocument app = entity("fileSystemPath:\"app/\"");
    assertEquals(false, app.get("implicit"));
    assertParent(entity("fileSystemPath:\"app/today.log\""), app, "DIRECTORY");
    assertParent(app, entity("originalName:logs"), "S3BUCKET");
    // After a full run every relation is linked.
    assertEquals(0, docs("relations", "unlinked:true").size());
  }

  @Test
  void deletionsMarkGoneBucketsWithTheirObjectsAndUnlistedObjects() throws Exception {
    s3.createBucket("gone");
    s3.putObject("gone", "a.txt", "a");
    s3.createBucket("kept");
    s3.putObject("kept", "a.txt", "a");
    s3.putObject("kept", "b.txt", "bkt");
    cycle();
    s3.deleteObject("gone", "a.txt");
    s3.deleteBucket("gone");
    s3.deleteObject("kept", "b.txt");
    cycle();

    // The removed bucket and its object are marked deleted, and so is "b.txt", which is no longer
    // listed in a bucket that still exists.
    assertEquals(true, entity("originalName:gone").get("deleted"));
    assertEquals(true, entity("bucketName:gone AND fileSystemPath:\"a.txt\"").get("deleted"));
    assertEquals(true, entity("bucketName:kept AND fileSystemPath:\"b.txt\"").get("deleted"));
    assertNotEquals(true, entity("bucketName:kept AND fileSystemPath:\"a.txt\"").get("deleted"));
    assertNotEquals(true, entity("originalName:kept").get("deleted"));
  }

  @Test
  void incrementalAutoSetupMakesQueuesSetsNotificationsAndAppliesEvents() throws Exception {
    options.setProperty("nav.s3.incremental.enabled", "true");
    s3.createBucket(new CreateBucketRequest("eu-bucket", "eu-west-1"));
    s3.createBucket("us-bucket");
    s3.createBucket("own");
    // "own" already has a notification named "theirs", which must survive the setup.
    s3.setBucketNotificationConfiguration("own", new BucketNotificationConfiguration("theirs",
        new QueueConfiguration("arn:aws:sqs:us-east-1:000000000000:other",
            EnumSet.of(S3Event.ObjectCreated))));
    s3.putObject("eu-bucket", "old.txt", "old");
    cycle();

    // For each region, the queue named QUEUE exists, and the bucket in that region has
    // "nav-send-metadata-on-change" targeting that queue's ARN.
    for (String region : List.of("eu-west-1", "us-east-1")) {
      String arn = sqs(region).getQueueAttributes(sqs(region).getQueueUrl(QUEUE).getQueueUrl(),
          List.of("QueueArn")).getAttributes().get("QueueArn");
      String bucket = region.startsWith("eu") ? "eu-bucket" : "us-bucket";
      assertEquals(arn, ((QueueConfiguration) s3.getBucketNotificationConfiguration(bucket)
          .getConfigurationByName("nav-send-metadata-on-change")).getQueueARN());
    }
    assertNotNull(s3.getBucketNotificationConfiguration("own").getConfigurationByName("theirs"));
    assertNotEquals(true, entity("fileSystemPath:\"old.txt\"").get("deleted"));

    // These changes reach the queue as events; the next incremental cycle marks "old.txt" deleted
    // and adds "new/file.txt" with its implicit folder "new/".
    s3.putObject("eu-bucket", "new/file.txt", "new");
    s3.deleteObject("eu-bucket", "old.txt");
    cycle();
    assertEquals(true, entity("fileSystemPath:\"old.txt\"").get("deleted"));
    SolrDocument created = entity("fileSystemPath:\"new/file.txt\"");
    assertEquals(3L, created.get("size"));
    assertParent(created, entity("fileSystemPath:\"new/\""), "DIRECTORY");
    String euQueue = sqs("eu-west-1").getQueueUrl(QUEUE).getQueueUrl();
    // The cycle drained the queue.
    assertTrue(sqs("eu-west-1").receiveMessage(euQueue).getMessages().isEmpty());
    // A following full cycle keeps the sequencer the event stored.
    options.setProperty("nav.s3.incremental.enabled", "false");
    cycle();
    assertNotNull(entity("fileSystemPath:\"new/file.txt\"").get("sequencer"), "a full run keeps it");
  }

  @Test
  void incrementalBatchesAreKeptWhenALaterBatchFails() throws Exception {
    options.setProperty("nav.s3.incremental.enabled", "true");
    // Batch size 1 puts every message in a batch of its own.
    options.setProperty("nav.s3.incremental.batch.size", "1");
    s3.createBucket("bkt");
    cycle();
    s3.putObject("bkt", "one.txt", "1");
    long count = apiCount();
    cycle();
    // API calls made by one incremental cycle that handles one event.
    long calls = apiCount() - count;
    s3.putObject("bkt", "two.txt", "2");
    // The same calls again, the last one, the receive of the empty second batch, over the limit.
    options.setProperty("nav.s3.aws.api.limit", String.valueOf(count + 2 * calls - 1));
    cycle();
    // "two.txt" is stored even though the run hit the limit, because its batch was kept.
    assertNotNull(entity("fileSystemPath:\"two.txt\""));
  }

  @Test
  void customQueuesAreUsedRebuiltOnChangeAndAMissingOneFailsTheRun() throws Exception {
    options.setProperty("nav.s3.incremental.enabled", "true");
    // With automatic setup off, the queues come only from nav.s3.custom.queues.json.
    options.setProperty("nav.s3.auto.setup.enabled", "false");
    AmazonSQSClient sqs = sqs("eu-west-1");
    String first = sqs.createQueue("first").getQueueUrl();
    String second = sqs.createQueue("second").getQueueUrl();
    s3.createBucket(new CreateBucketRequest("bkt", "eu-west-1"));
    // Sends created and removed events from "bkt" to queue "first".
    s3.setBucketNotificationConfiguration("bkt", new BucketNotificationConfiguration("mine",
        new QueueConfiguration("arn:aws:sqs:eu-west-1:000000000000:first",
            EnumSet.of(S3Event.ObjectCreated, S3Event.ObjectRemoved))));
    s3.putObject("bkt", "one.txt", "1");
    customQueue(first);
    cycle();
    assertNotNull(entity("fileSystemPath:\"one.txt\""));

    s3.putObject("bkt", "two.txt", "2");
    cycle();
    assertNotNull(entity("fileSystemPath:\"two.txt\""));
    // The custom queue was drained.
    assertTrue(sqs.receiveMessage(first).getMessages().isEmpty());

    customQueue(second);
    s3.putObject("bkt", "three.txt", "3");
    // Without notifications, "three.txt" sends no event to any queue.
    s3.setBucketNotificationConfiguration("bkt", new BucketNotificationConfiguration());
    cycle();
    assertNotNull(entity("fileSystemPath:\"three.txt\""), "a changed list extracts the region");

    String run = sourceRun();
    // A queue URL that does not exist; the run id must not advance.
    customQueue(second.replace("second", "missing"));
    cycle();
    assertEquals(run, sourceRun());
  }

  @Test
  void implicitFoldersAreMadeActiveAgainWhileTheyHoldActiveObjects() throws Exception {
    options.setProperty("nav.s3.incremental.enabled", "true");
    s3.createBucket("bkt");
    // "dir/" holds a file, "empty/" holds nothing; both are stored as objects.
    s3.putObject("bkt", "dir/", "");
    s3.putObject("bkt", "dir/file.txt", "f");
    s3.putObject("bkt", "empty/", "");
    cycle();
    s3.deleteObject("bkt", "dir/");
    s3.deleteObject("bkt", "empty/");
    cycle();

    // With its object removed, "dir/" stays active as an implicit folder while "dir/file.txt" is
    // in it, but "empty/" is deleted.
    SolrDocument dir = entity("fileSystemPath:\"dir/\"");
    assertEquals(false, dir.get("deleted"));
    assertEquals(true, dir.get("implicit"));
    assertEquals(true, entity("fileSystemPath:\"empty/\"").get("deleted"));
  }

  @Test
  void apiLimitStopsTheRunAndTheCountIsKept() throws Exception {
    s3.createBucket("bkt");
    s3.putObject("bkt", "a.txt", "a");
    cycle();
    long count = apiCount();
    // The first cycle made at least one API call.
    assertTrue(count > 0);
    String run = sourceRun();
    // Leaves room for only one more call, fewer than a cycle needs, so the run stops; the stored
    // count stays at count.
    options.setProperty("nav.s3.aws.api.limit", String.valueOf(count + 1));
    cycle();
    assertEquals(run, sourceRun());
    assertEquals(count, apiCount());
  }

  @Test
  void filtersKeepExcludedBucketsAndObjectsOut() throws Exception {
    // Excludes the bucket "private" and any name ending in ".tmp".
    options.setProperty("nav.filters.exclude", "private|.*\\.tmp");
    s3.createBucket("private");
    s3.putObject("private", "a.txt", "a");
    s3.createBucket("public");
    s3.putObject("public", "a.txt", "a");
    s3.putObject("public", "a.tmp", "a");
    cycle();
    assertEquals(0, docs("entities", "originalName:private OR bucketName:private").size());
    assertEquals(0, docs("entities", "originalName:\"a.tmp\"").size());
    // Only "a.txt" in "public" is stored with that bucket name.
    assertEquals(1, docs("entities", "bucketName:public").size());
  }

  @Test
  void runBookkeepingAdvancesOnlyAfterEveryStepSucceeded() throws Exception {
    s3.createBucket("bkt");
    cycle();
    String run = sourceRun();
    assertEquals(run, entity("originalName:bkt").get("extractorRunId"));
    // The bucket state for "bkt" is written to S3.json.
    assertTrue(state().path("bucketExtractorState").path("bucketStates").has("bkt"));
    // With AWS stopped the next cycle fails, and the source's run id stays the same.
    aws.stop();
    cycle();
    assertEquals(run, sourceRun());
  }

  /**
   * Builds the server on first use from the current options, then waits for every task the cycle
   * queued.
   */
  private void cycle() throws Exception {
    if (server == null) {
      server = new NavServer(new NavOptions(options));
    }
    for (Future<?> task : server.runCycle()) {
      task.get();
    }
  }

  /**
   * One custom queue in eu-west-1 as the JSON list the server reads.
   */
  private void customQueue(String url) {
    options.setProperty("nav.s3.custom.queues.json",
        "[{\"queueUrl\":\"" + url + "\",\"region\":\"eu-west-1\"}]");
  }

  private AmazonSQSClient sqs(String region) {
    AmazonSQSClient sqs = (AmazonSQSClient) new AmazonSQSClient(new BasicAWSCredentials("k", "s"))
        .withRegion(RegionUtils.getRegion(region));
    sqs.setEndpoint(aws.endpoint());
    // Overrides the signing region, so requests to the single endpoint are signed for the given
    // region.
    sqs.setSignerRegionOverride(region);
    return sqs;
  }

  private JsonNode state() throws Exception {
    return new ObjectMapper().readTree(dir.resolve("state/S3.json").toFile());
  }

  private long apiCount() throws Exception {
    // path returns a missing node instead of null, so a missing count reads as 0.
    return state().path("apiState").path("apiCount").asLong();
  }

  private String sourceRun() throws Exception {
    // The source's current run id, or an empty string if the file has none.
    return new ObjectMapper().readTree(dir.resolve("state/source-S3.json").toFile())
        .path("extractorRunId").asText();
  }

  private SolrDocumentList docs(String core, String query) throws Exception {
    // Queries a core of server.catalog directly, with up to 100 rows.
    return new EmbeddedSolrServer(server.catalog, core)
        .query(new SolrQuery(query).setRows(100)).getResults();
  }

  private SolrDocument entity(String query) throws Exception {
    SolrDocumentList found = docs("entities", query);
    // The query must match exactly one document; the query is the failure message.
    assertEquals(1, found.size(), query);
    return found.get(0);
  }

  private void assertParent(SolrDocument child, SolrDocument parent, String parentType)
      throws Exception {
    // Takes the first relation whose child is this document; its parent id and type must match.
    SolrDocument relation = docs("relations", "childId:" + child.get("id")).get(0);
    assertEquals(parent.get("id"), relation.get("parentId"), "parent of " + child.get("identity"));
    assertEquals(parentType, relation.get("parentType"));
  }
}
