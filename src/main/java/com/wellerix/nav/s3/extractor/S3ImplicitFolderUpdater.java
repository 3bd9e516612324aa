package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3Path;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that marks implicit folders appropriately, after each s3 extraction run.
 * Directories revived here are marked implicit, not as extracted objects.
 */
public class S3ImplicitFolderUpdater {
  private static final Logger LOG = LoggerFactory.getLogger(S3ImplicitFolderUpdater.class);
  private final int batchSize;
  private final Transaction transaction;
  private final S3ExtractorContext context;
  private final Collection<String> currentExtractionBuckets;

  /**
   * Constructor for S3ImplicitFolderUpdater
   *
   * @param transaction transaction to use for database operations
   * @param context extractor context
   * @param currentExtractionBuckets list of buckets from the current extraction
   * run
   */
  public S3ImplicitFolderUpdater(Transaction transaction,
      S3ExtractorContext context,
      Collection<String> currentExtractionBuckets) {
    this.transaction = transaction;
    this.context = context;
    this.currentExtractionBuckets = currentExtractionBuckets;
    // Used both as the page size and as the offset step, so it must be positive for paging to
    // advance.
    this.batchSize = context.getOptions().getS3Options().getS3ImplicitUpdaterBatchSize();
  }

  /**
   * Updates the implicit folders in the catalog accordingly.
   */
  public void updateState() {
    try {
      // Both passes share this transaction, and it is closed whether they succeed or fail.
      transaction.begin();
      // Runs first, so any directories it revives are committed before updateDeletedDirectories
      // runs.
      updateActiveObjects();
      updateDeletedDirectories();
    } catch (SolrServerException e) {
      LOG.error("Failed to execute Solr query.", e);
      Throwables.propagate(e);
    } finally {
      transaction.close();
    }
  }

  /**
   * Marks the ancestor objects of objects that have been updated during this
   * extraction run as active.
   *
   * @throws SolrServerException search query failures
   */
  @VisibleForTesting
  void updateActiveObjects() throws SolrServerException {
    int offset = 0;
    boolean isChanged = false;
    Collection<String> parentIdentityBatch;
    // Pages by offset until a short page comes back. With batchSize 100 and pages of 100, 100 and
    // 40, fetches start at offsets 0, 100 and 200.
    do {
      parentIdentityBatch = context.getDao().fetchParentIdentitiesByExtractorRunId(context.getSource(), false, currentExtractionBuckets, context.getExtractorRunId(), offset, batchSize, transaction.getEm());
      if (updateActiveObjectsBatch(parentIdentityBatch)) {
        isChanged = true;
      }
      offset += batchSize;
    } while (parentIdentityBatch.size() >= batchSize);

    // A hard commit happens only if at least one object changed across all pages.
    if (isChanged) {
      transaction.commit(true);
    }
  }

  /**
   * Travels the parent chain for active objects from each level
   *
   * @param activeParentIdentities level 0 child objects that have been updated
   * during this extraction run.
   * @return whether anything has been modified in the current batch.
   */
  private boolean updateActiveObjectsBatch(
      Collection<String> activeParentIdentities) {
    Set<String> activeIdentities = Sets.newHashSet();
    LOG.debug("Current extractor run: {}, active objects' parent identities: {}", context
        .getExtractorRunId(), activeParentIdentities);
    boolean isChanged = false;
    // Walks one directory level per pass. Only parents that were actually revived pass their own
    // parent on, so the walk ends at the first level where nothing was deleted.
    while (!activeParentIdentities.isEmpty()) {
      Iterable<? extends Entity> activeParents = context.getDao().fetchS3ObjectsByIdentities(activeParentIdentities, transaction.getEm());
      for (Entity activeParent : activeParents) {
        Optional<String> updateResult = updateActiveObject((S3Object) activeParent);
        if (updateResult.isPresent()) {
          activeIdentities.add(updateResult.get());
        }
      }

      if (!activeIdentities.isEmpty()) {
        isChanged = true;
        // Each changed level is soft-committed before the next level is fetched.
        transaction.softCommit();
      }
      activeParentIdentities = activeIdentities;
      LOG.debug("Updated objects' parent identities: {}", activeIdentities);
      activeIdentities = Sets.newHashSet();
    }
    return isChanged;
  }

  /**
   * Marks directory as active
   *
   * @param object directory object to mark as active
   * @return Parent identity of the active object
   */
  private Optional<String> updateActiveObject(S3Object object) {
    LOG.debug("Checking {} is deleted. ", object.getIdentity());
    // A null deleted flag counts as not deleted, so that object is left alone and ends its branch
    // of the walk.
    if (BooleanUtils.isTrue(object.isDeleted())) {
      object.setDeleted(false);
      object.setImplicit(true);
      transaction.getEm().persist(object, true);
      // The next level's identity is built from the parent path of this object.
      String parentIdentity = S3IdGenerator.generateS3IdentityFromPath(context.getSource(), new S3Path(object).getS3ParentPath()
          .getS3PathString());
      return Optional.of(parentIdentity);
    }
    return Optional.absent();
  }

  /**
   * Marks soft deleted directories as active if there are active objects under
   * them.
   */
  @VisibleForTesting
  void updateDeletedDirectories() {
    // Only deleted directories for this run and these buckets are checked. A directory is revived
    // only if it still has active children.
    Iterable<? extends Entity> deletedDirs = context.getDao().fetchDeletedDirectories(context.getExtractorRunId(), currentExtractionBuckets, transaction.getEm());
    boolean isChanged = false;
    for (Entity deletedDir : deletedDirs) {
      if (updateDeletedDirectory((S3Object) deletedDir)) {
        isChanged = true;
      }
    }

    if (isChanged) {
      transaction.commit(true);
    }
  }

  /**
   * Marks this object as active.
   *
   * @param object object to be updated
   * @return whether the object has been updated
   */
  private boolean updateDeletedDirectory(S3Object object) {
    if (isActiveParent(object)) {
      object.setDeleted(false);
      object.setImplicit(true);
      transaction.getEm().persist(object, true);
      return true;
    }
    return false;
  }

  /**
   * Checks if the argument directory is the parent of active objects, in this
   * case active objects are the ones which have not been deleted.
   *
   * @param parent directory potentially the parent of active objects
   * @return whether the argument directory is the parent of active objects.
   */
  private boolean isActiveParent(S3Object parent) {
    // Any active child under the directory's path prefix in the same bucket is enough to revive
    // it.
    return context.getDao().fetchNumberOfActiveS3ChildrenByPrefix(parent.getFileSystemPath(), parent.getBucketName(), context.getSource(), transaction.getEm()) > 0;
  }
}
