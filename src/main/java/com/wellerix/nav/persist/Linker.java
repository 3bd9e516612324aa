package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.s3.extractor.S3BucketIdCache;
import com.wellerix.nav.s3.extractor.S3ObjectIdResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links the relations whose parent was not found when they were made.
 */
public class Linker {
  private static final Logger LOG = LoggerFactory.getLogger(Linker.class);

  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final SequenceGenerator sequenceGenerator;
  private final S3BucketIdCache bucketIdCache;

  public Linker(ElementManagerFactory emf, RelationManagerFactory rmf,
      SequenceGenerator sequenceGenerator, S3BucketIdCache bucketIdCache) {
    this.emf = emf;
    this.rmf = rmf;
    this.sequenceGenerator = sequenceGenerator;
    this.bucketIdCache = bucketIdCache;
  }

  /**
   * Resolves the parent path of each unlinked relation of the run to the id of the object
   * there, creating the implicit folders up to the bucket where none exists, and stores the
   * relation linked.
   */
  public void link(Source source, String extractorRunId) {
    try (Transaction tx = new Transaction(emf.createElementManager(),
        rmf.createRelationManager())) {
      tx.begin();
      S3ObjectIdResolver resolver = new S3ObjectIdResolver(tx, source, bucketIdCache,
          sequenceGenerator, extractorRunId);
      int linked = 0;
      for (ParentChildRelation relation
          : tx.getRm().findUnlinkedRelations(source.getId(), extractorRunId)) {
        relation.setParentId(resolver.resolveS3Path(relation.getUnlinkedParentId()));
        relation.setUnlinkedParentId(null);
        relation.setUnlinked(false);
        tx.add(relation, false);
        linked++;
      }
      tx.commit(true);
      LOG.info("Linked {} relations of run {}", linked, extractorRunId);
    }
  }
}
