/*
 * After an extraction run, marks objects as deleted within the buckets whose extraction succeeded,
 * tagged with this run's id, inside one ElementManager transaction.
 */
package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.s3.S3ExtractorContext;

import java.util.Collection;

/**
 * To handle operations after an extraction of s3 bucket.
 */
public class S3BucketExtractionHandler {
  private S3ExtractorContext context;
  private ElementManager em;

  public S3BucketExtractionHandler(ElementManager em, S3ExtractorContext context) {
    this.em = em;
    this.context = context;
  }

  public void handle(S3ExtractorState state) {
    try {
      em.begin(true);

      Collection<String> buckets = state.getSuccessfulBucketExtractionBuckets();
      context.getDao().markDeletedObjects(buckets, context.getExtractorRunId(), em);

      em.commit(true);
    } finally {
      // Runs even when marking or commit throws.
      em.close();
    }
  }
}
