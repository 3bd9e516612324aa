package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.Transaction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

/**
 * ID resolver used for finding S3 object IDs
 * during relation creation.
 */
public class S3ObjectIdResolver {

  private S3ImplicitFolderGenerator implicitFolderGenerator;

  public S3ObjectIdResolver(Transaction tx, Source s3Source,
                            S3BucketIdCache bucketIdCache, SequenceGenerator gen, String extractorRunId) {

    // The generator is bound to the given transaction and extractor run id for the life of this
    // resolver.
    implicitFolderGenerator = new S3ImplicitFolderGenerator(tx, s3Source, bucketIdCache, gen, extractorRunId);
  }

  /**
   * Resolves an S3 path to an S3 Object ID
   * @param s3Path the S3 path to resolve
   * @return the ID of the known object, or of the implicit directory processed for the path
   */
  public Long resolveS3Path(String s3Path) {
    // A known object id is preferred. An implicit directory is only processed when the path has no
    // object id yet.
    Optional<Long> entityIdOptional = getImplicitFolderGenerator().getObjectId(s3Path);
    if (entityIdOptional.isPresent()) {
      return entityIdOptional.get();
    }
    return getImplicitFolderGenerator().processImplicitDirectory(s3Path).getId();
  }

  @VisibleForTesting
  S3ImplicitFolderGenerator getImplicitFolderGenerator() {
    return implicitFolderGenerator;
  }
}
