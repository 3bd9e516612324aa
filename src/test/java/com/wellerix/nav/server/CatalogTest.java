/*
 * Integration tests of the catalog that NavServer opens in a temporary data directory:
 * ElementManager persist, commit and query, RelationManager, and the S3ExtractorDao queries the
 * extractor makes. Each test gets a new server from open and closes it in close, and uses one
 * element manager throughout. The tests show that persisted entities stay invisible until a commit
 * or soft commit, that close drops uncommitted writes, and which key ranges, prefixes, bucket
 * lists and implicit objects each DAO query honours.
 */
package com.wellerix.nav.server;

import static org.junit.jupiter.api.Assertions.*;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.s3.S3ExtractorDao;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.model.S3Bucket;
import com.wellerix.nav.s3.model.S3Object;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The catalog as the extractor uses it: entity and relation managers and the DAO's queries.
 */
class CatalogTest {
  private static final Source SOURCE = new Source("src", 1L, null, "S3", "S3", SourceType.S3);

  @TempDir
  Path dir;
  private NavServer server;
  private ElementManager em;
  /**
   * Takes the element manager as an argument on each call.
   */
  private final S3ExtractorDao dao = new S3ExtractorDao();

  @BeforeEach
  void open() throws Exception {
    Properties options = new Properties();
    options.setProperty("nav.data.dir", dir.toString());
    server = new NavServer(new NavOptions(options));
    // The same manager is used for the whole test, including after the first test calls
    // em.close().
    em = server.emf.createElementManager();
  }

  @AfterEach
  void close() {
    server.close();
  }

  /**
   * Every object gets parent id 1, size 3, etag "etag" and lastModified 7, so read-back assertions
   * can check these values.
   */
  private S3Object object(long id, String bucket, String key, String run) {
    return new S3Object(id, 1L, key, bucket, SOURCE, "us-east-1", 3L, "etag", new Instant(7),
        "me", "42", "STANDARD").withExtractorRunId(run);
  }

  @Test
  void entitiesAreSeenAfterACommitAndReadBackAsTheirClass() {
    em.persist(new S3Bucket(1L, "bkt", "us-east-1", SOURCE, new Instant(5), "me", "42"), false);
    // 25 objects with ids 10 to 34 and keys "dir/k0" to "dir/k24".
    for (int i = 0; i < 25; i++) {
      em.persist(object(10 + i, "bkt", "dir/k" + i, "r1")
          .withMetadata(ImmutableMap.of("color", "red")), false);
    }
    String bucketIdentity = S3IdGenerator.generateBucketIdentity(SOURCE, "bkt");
    // Persisting alone does not make the bucket visible.
    assertFalse(em.findById(bucketIdentity).isPresent());
    em.close();
    em.commit(true);
    assertFalse(em.findById(bucketIdentity).isPresent(), "close drops what was not committed");

    em.persist(new S3Bucket(1L, "bkt", "us-east-1", SOURCE, new Instant(5), "me", "42"), false);
    for (int i = 0; i < 25; i++) {
      em.persist(object(10 + i, "bkt", "dir/k" + i, "r1")
          .withMetadata(ImmutableMap.of("color", "red")), false);
    }
    // softCommit is enough to make the second batch of writes visible.
    em.softCommit();
    assertEquals(1L, ((S3Bucket) em.findById(bucketIdentity).get()).getId());
    S3Object read = (S3Object) em.findByLongId(10L).get();
    assertEquals("dir/k0", read.getFileSystemPath());
    assertEquals(ImmutableMap.of("color", "red"), read.getTechnicalProperties());
    assertEquals(new Instant(7), read.getLastModified());
    assertEquals("s3a://bkt/dir/", read.getParentPath());
    // Iterating the query and counting it both give all 25 objects of the bucket.
    Iterable<S3Object> all = em.query(SolrQueryBuilder.fromEntities().bucketName.eq("bkt"));
    assertEquals(25, Lists.newArrayList(all).size());
    assertEquals(25, em.queryForCount(SolrQueryBuilder.fromEntities().bucketName.eq("bkt")));

    try (RelationManager rm = server.rmf.createRelationManager()) {
      // An unlinked relation for source 1 and run "r1"; findUnlinkedRelations filters on both, so
      // "r2" finds nothing.
      rm.persist(ParentChildRelation.builder().id(99L).childId(10L).parentId(1L).sourceId(1L)
          .extractorRunId("r1").unlinkedParentId("s3a://bkt/dir/").isUnlinked(true).build(), false);
      rm.commit(true);
      assertEquals(1, rm.findUnlinkedRelations(1L, "r1").size());
      assertEquals(0, rm.findUnlinkedRelations(1L, "r2").size());
    }
    // The relation id 99 is not found among entities.
    assertFalse(em.findById("99").isPresent(), "relations live apart from entities");
  }

  @Test
  void aPartialPersistChangesOnlyTheFieldsItSets() {
    em.persist(object(10, "bkt", "a.txt", "r1"), false);
    em.commit(true);
    // Only identity, path and deleted are set; persisting with true merges these into the stored
    // object.
    S3Object partial = new S3Object();
    partial.setIdentity(object(10, "bkt", "a.txt", "r1").getIdentity());
    partial.setFileSystemPath("a.txt");
    partial.setDeleted(true);
    em.persist(partial, true);
    em.commit(true);
    S3Object read = (S3Object) em.findByLongId(10L).get();
    assertTrue(read.isDeleted());
    // Size and etag from the first, full persist are still there.
    assertEquals(3L, read.getSize());
    assertEquals("etag", read.getETag());
  }

  @Test
  void daoQueriesKeyRangesPrefixesSkippedBucketsAndEmptyLists() throws Exception {
    // In sort order a space (0x20) comes before '/' (0x2F), so "a/b c.txt" sorts before "a/b/",
    // and "a/b/d.txt" before "a/c.txt".
    List<String> keys = ImmutableList.of("a/", "a/b c.txt", "a/b/", "a/b/d.txt", "a/c.txt", "z.txt");
    for (int i = 0; i < keys.size(); i++) {
      em.persist(object(10 + i, "one", keys.get(i), "r1"), false);
    }
    // Besides the six keys: an object from an older run, an implicit folder from that run, and an
    // object in a second bucket.
    em.persist(object(20, "one", "old.txt", "r0"), false);
    em.persist(object(21, "one", "imp/", "r0").withIsImplicit(true), false);
    em.persist(object(22, "two", "x/y.txt", "r1"), false);
    em.commit(true);

    // With true both bounds are included: "a/b c.txt" through "a/c.txt" gives four keys.
    assertEquals(ids("one", "a/b c.txt", "a/b/", "a/b/d.txt", "a/c.txt"),
        dao.fetchObjectIds("one", "a/b c.txt", "a/c.txt", em, true));
    // With false both bounds are excluded, which leaves only "a/b/" and "a/b/d.txt".
    assertEquals(ids("one", "a/b/", "a/b/d.txt"),
        dao.fetchObjectIds("one", "a/b c.txt", "a/c.txt", em, false));
    // Bucket "one" holds 8 objects; with null and "" as bounds, 7 come back because the implicit
    // "imp/" is left out.
    assertEquals(7, dao.fetchObjectIds("one", null, "", em, true).size(), "open ends, no implicit");
    // Everything under the prefix counts, but not the prefix object itself: "a/" gives "a/b
    // c.txt", "a/b/", "a/b/d.txt" and "a/c.txt", which is 4.
    assertEquals(1, dao.fetchNumberOfActiveS3ChildrenByPrefix("a/b/", "one", SOURCE, em));
    assertEquals(4, dao.fetchNumberOfActiveS3ChildrenByPrefix("a/", "one", SOURCE, em));
    // The parents of the "r1" objects in "one" are "a/", "a/b/" and the bucket; listing "two"
    // leaves out the parent of "x/y.txt".
    assertEquals(ImmutableSet.of(identity("one", "a/"), identity("one", "a/b/"),
        S3IdGenerator.generateBucketIdentity(SOURCE, "one")), ImmutableSet.copyOf(
        dao.fetchParentIdentitiesByExtractorRunId(SOURCE, false, ImmutableList.of("two"), "r1", 0,
            10, em)));
    // With no bucket skipped, the parent of "x/y.txt" makes a fourth.
    assertEquals(4, dao.fetchParentIdentitiesByExtractorRunId(SOURCE, false, ImmutableList.of(),
        "r1", 0, 10, em).size());
    // Offset 2 over those 4 parents leaves 2.
    assertEquals(2, dao.fetchParentIdentitiesByExtractorRunId(SOURCE, false, ImmutableList.of(),
        "r1", 2, 10, em).size(), "facet offset");
    assertTrue(dao.fetchObjectsByIdentities(ImmutableList.of(), em).isEmpty());

    // Marks objects of bucket "one" not from run "r1": "old.txt" is marked, while the implicit
    // "imp/", also from "r0", is not.
    dao.markDeletedObjects(ImmutableList.of("one"), "r1", em);
    em.commit(true);
    assertEquals(ids("one", "old.txt"), deleted());
    dao.markDeletedObjects(ImmutableList.<String>of(), "r1", em);
    em.commit(true);
    assertEquals(ids("one", "old.txt"), deleted(), "an empty bucket list marks nothing");
  }

  /**
   * Identities of every entity flagged deleted, of any type.
   */
  private Set<String> deleted() {
    Set<String> identities = new java.util.HashSet<>();
    for (Entity entity : em.query(SolrQueryBuilder.fromEntities().deleted.isTrue())) {
      identities.add(entity.getIdentity());
    }
    return identities;
  }

  private static String identity(String bucket, String key) {
    return S3IdGenerator.generateObjectIdentity(SOURCE, bucket, key);
  }

  /**
   * Identities of the given keys in one bucket, for comparing with query results as sets.
   */
  private static Set<String> ids(String bucket, String... keys) {
    ImmutableSet.Builder<String> identities = ImmutableSet.builder();
    for (String key : keys) {
      identities.add(identity(bucket, key));
    }
    return identities.build();
  }
}
