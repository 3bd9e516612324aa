package com.wellerix.nav.server;

import static org.junit.jupiter.api.Assertions.*;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.s3.S3ExtractorDao;
import com.wellerix.nav.s3.model.S3Bucket;
import com.wellerix.nav.s3.model.S3Object;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Properties;

import org.joda.time.Instant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogTest {
  @TempDir
  Path dir;

  @Test
  void persistsAndQueries() throws Exception {
    Properties p = new Properties();
    p.setProperty("nav.data.dir", dir.toString());
    try (NavServer server = new NavServer(new NavOptions(p))) {
      Source source = new Source("src", 1L, null, "S3", "S3", SourceType.S3);
      try (ElementManager em = server.emf.createElementManager()) {
        em.persist(new S3Bucket(2L, "b", "us-east-1", source, new Instant(5), "me", "42"), false);
        for (int i = 0; i < 25; i++) {
          em.persist(new S3Object(10L + i, 2L, "a b/k" + i, "b", source, "us-east-1", 3L, "e", new Instant(7), "me", "42", "STANDARD")
              .withMetadata(ImmutableMap.of("color", "red")).withExtractorRunId("r1"), false);
        }
        assertFalse(em.findById(new S3Bucket(2L, "b", "r", source, null, null, null).getIdentity()).isPresent());
        em.commit(true);
        Entity b = em.findByLongId(2L).get();
        assertTrue(b instanceof S3Bucket);
        assertEquals("b", b.getOriginalName());
        Iterable<S3Object> all = em.query(SolrQueryBuilder.fromEntities().bucketName.eq("b"));
        assertEquals(25, Lists.newArrayList(all).size());
        S3Object o = (S3Object) em.findByLongId(10L).get();
        System.out.println(o.getFileSystemPath() + " " + o.getTechnicalProperties() + " " + o.getLastModified() + " " + o.getParentPath() + " " + o.getDepth() + " " + o.getType());
        o.setDeleted(true);
        S3Object partial = new S3Object();
        partial.setIdentity(o.getIdentity());
        partial.setDeleted(true);
        em.persist(partial, true);
        em.softCommit();
        S3Object again = (S3Object) em.findByLongId(10L).get();
        assertTrue(again.isDeleted());
        assertEquals("a b/k0", again.getFileSystemPath());
        S3ExtractorDao dao = new S3ExtractorDao();
        System.out.println(dao.fetchObjectIds("b", "a b/k1", "a b/k2", em, true));
        System.out.println(dao.fetchNumberOfActiveS3ChildrenByPrefix("a b/", "b", source, em));
        System.out.println(dao.fetchParentIdentitiesByExtractorRunId(source, false, ImmutableList.of(), "r1", 0, 10, em));
        System.out.println(dao.fetchDeletedBuckets(ImmutableList.of(), source, em));
      }
    }
  }
}
