package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.model.S3Object;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class to S3 extractor classes which can persist S3 objects to model relation.
 */
class S3Extractor {
  private static final Logger LOG = LoggerFactory.getLogger(S3Extractor.class);

  protected final S3ExtractorContext context;
  protected final Transaction transaction;

  /**
   * numObjects counts objects passed to persistObject, not relations and not every listed object.
   */
  protected long numObjects;
  protected Instant extractionStartTime;
  protected Instant extractionEndTime;

  S3Extractor(S3ExtractorContext context, Transaction transaction) {
    this.context = context;
    this.transaction = transaction;
  }

  /**
   * Adds given object metadata into element buffer
   *
   * @param s3Object object to be added
   * @param partial true if the object is partial
   */
  void persistObject(S3Object s3Object, boolean partial) {
    // numObjects is a plain counter, so this should be called only from the extracting thread.
    transaction.add(s3Object, partial);
    numObjects++;
    LOG.trace("Added S3 Object {}", s3Object.getFileSystemPath());
  }

  void persistParentChildRelation(S3Object s3Object, Long s3BucketId) {
    Relation parentChildRelation = S3RelationsFactory.createParentChildRelation(
        s3Object, s3BucketId, context, transaction.getEm());
    transaction.add(parentChildRelation, false);
    LOG.trace("Added P-C relation of {}", s3Object.getFileSystemPath());
  }

  /**
   * S3BucketExtractor calls this before extracting, so the stored time marks the start of the run.
   */
  void updateExtractionEndTime() {
    extractionEndTime = Instant.now();
  }
}
