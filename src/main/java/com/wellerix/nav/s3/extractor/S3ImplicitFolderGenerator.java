package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3Path;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Used to generate implicit folders and parent/child relations between implicit folders and their
 * parents.
 */
public class S3ImplicitFolderGenerator {

  /**
   * Number of cached path ids after which pending writes are soft committed and the cache is
   * cleared.
   */
  private static final int BATCH_SIZE = 1000;
  private final Transaction transaction;
  private final Source s3Source;
  private final S3BucketIdCache bucketIdCache;
  private final SequenceGenerator sequenceGenerator;
  private final String extractorRunId;
  private Map<String, Long> pathToIdMap;

  public S3ImplicitFolderGenerator(Transaction transaction,
                                   Source s3Source,
                                   S3BucketIdCache bucketIdCache,
                                   SequenceGenerator sequenceGenerator,
                                   String extractorRunId) {
    this.transaction = transaction;
    this.s3Source = s3Source;
    this.bucketIdCache = bucketIdCache;
    this.sequenceGenerator = sequenceGenerator;
    this.extractorRunId = extractorRunId;
    this.pathToIdMap = Maps.newHashMap();
  }


  /**
   * Process a set of implicit directories.
   *
   * @param implicitDirectories paths of implicit directories
   */
  @VisibleForTesting
  public void processImplicitDirectories(Collection<String> implicitDirectories) {
    for (String implicitDirectoryPath : implicitDirectories) {
      processImplicitDirectory(implicitDirectoryPath);
    }
  }

  /**
   * Process a single implicit directory.
   *
   * @param implicitDirectoryPath path to an implicit directory
   */
  public S3Object processImplicitDirectory(String implicitDirectoryPath) {
    S3Path s3Path = new S3Path(implicitDirectoryPath);
    // Throws IllegalStateException for a non-directory path before any id is drawn or anything is
    // persisted.
    Preconditions.checkState(EntityType.DIRECTORY == s3Path.getType(),
        "S3 path must be a directory");
    S3Object implicitDirectory = createImplicitDirectoryObject(s3Path);
    // Links this directory to its parent, creating missing ancestors as needed.
    generateImplicitEntitiesAndRelations(implicitDirectoryPath, implicitDirectory.getId());
    return implicitDirectory;
  }



  /**
   * Creates all the implicit directories and child-parent relations required for each child.
   * The algorithm works by looking at the parent of each child. If the parent already exists
   * in Solr then it will simply create the child-parent relation in Solr. Otherwise, it will
   * create the parent and then recursively call itself on the parent. The base case will occur
   * when it reaches either a parent that already exists or the root '/' directory.
   *
   * @param childPath path of the child
   * @param childId id of the child
   */
  private void generateImplicitEntitiesAndRelations(String childPath, long childId) {
    // Every put into the cache is followed by this check, so the size reaches each multiple of
    // 1000 exactly. After clearing, the next commit comes after another 1000 new directories.
    // Entries already committed are then found through findById.
    if (!getPathToIdMap().isEmpty() && getPathToIdMap().size() % BATCH_SIZE == 0) {
      transaction.softCommit();
      // Clear the cache after we have committed the transaction.
      pathToIdMap = Maps.newHashMap();
    }

    String parentPath = S3Utils.getParentKey(childPath);
    S3Path s3Path = new S3Path(parentPath);
    Optional<Long> parentId = getObjectId(parentPath);

    // True if the parent is an S3Object that was previously extracted. False if we have created
    // a new implicit S3Object
    boolean foundParentEntity = parentId.isPresent();
    // The parent is neither in the cache nor persisted, so it is created here and becomes the next
    // child.
    if (!foundParentEntity) {
      S3Object parent = createImplicitDirectoryObject(s3Path);
      parentId = Optional.of(parent.getId());
    }

    // Create relationship between parent and child
    transaction.getRm().persist(
        S3RelationsFactory.createImplicitParentChildRelation(childId, parentId.get(), childPath,
            sequenceGenerator, s3Source, extractorRunId), false);

    // If the parent does not already exist, then run again using the new directory as the child
    if (!foundParentEntity) {
      // Recursively call the method
      generateImplicitEntitiesAndRelations(parentPath, parentId.get());
    }
  }


  /**
   * Get an id of an S3 object in Solr if it exists, and check the pathToIdMap first.
   *
   * @param path S3 path of the object
   * @return the id of the object, or absent if it is not found
   */
  Optional<Long> getObjectId(String path) {
    // Check if the id is in a cache containing recently processed implicit directories.
    Optional<Long> optionalId = Optional.fromNullable(getPathToIdMap().get(path));
    // The cache covers directories created since the last soft commit, so they are found without a
    // lookup by identity.
    if (optionalId.isPresent()) {
      return optionalId;
    }

    // Otherwise, check Solr
    Optional<Entity> entity = transaction.getEm().findById(
        S3IdGenerator.generateS3IdentityFromPath(s3Source, path));
    return entity.isPresent() ?
        Optional.of(entity.get().getId()) : Optional.<Long>absent();
  }

  /**
   * @param s3Path s3Path of implicit directory
   * @return a new object representation of the S3 Directory
   */
  private S3Object createImplicitDirectoryObject(S3Path s3Path) {
    Long objectId = sequenceGenerator.getNextElementId();
    Optional<Long> bucketId = bucketIdCache.get(s3Path.getBucketName());
    // The bucket id must be cached before any object in that bucket can be created.
    Preconditions.checkState(bucketId.isPresent(), "Bucket must be persisted to Solr.");
    S3Object implicitDirectory = new S3Object(objectId, bucketId.get(),
        s3Path.getObjectKey(), s3Path.getBucketName(), s3Source, Instant.now()).
        withIsImplicit(true).
        withExtractorRunId(extractorRunId);
    transaction.getEm().persist(implicitDirectory, false);
    // Cached under the full S3 path string. getObjectId looks up parent paths by this same key, so
    // the two forms must stay identical.
    getPathToIdMap().put(s3Path.getS3PathString(), implicitDirectory.getId());
    return implicitDirectory;
  }

  @VisibleForTesting
  Map<String, Long> getPathToIdMap() {
    return pathToIdMap;
  }
}
