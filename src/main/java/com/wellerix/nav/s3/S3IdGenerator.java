package com.wellerix.nav.s3;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.s3.model.S3Path;
import com.wellerix.nav.utils.MD5IdGenerator;

/**
 * This class is used to define the rules for s3 entity identity generation.
 */
public class S3IdGenerator extends MD5IdGenerator {

  /**
   * Generates identity for S3 Bucket. Identity model for S3 bucket:
   * MD5(identity of source, bucket name)
   *
   * This should not be used for Hive external table to link to their respective S3 location. 
   *
   * @param s S3 Source.
   * @param bucketName The name of the s3 entity.
   * @return MD5 of the source identity and bucket name.
   */
  public static String generateBucketIdentity(Source s, String bucketName) {
    // Same hash as the String overload when given s.getIdentity(), so both overloads give one
    // identity for one bucket.
    return generateIdentity(s.getIdentity(), bucketName);
  }

  /**
   * Generates identity for S3 bucket. Same as the other generateBucketIdentity.
   *
   * This should not be used for Hive external table to link to their respective S3 location. 
   *
   * @param sourceUri Identity of the source.
   * @param bucketName The name of the s3 entity.
   * @return MD5 of the source identity and bucket name.
   */
  public static String generateBucketIdentity(String sourceUri, String bucketName) {
    return generateIdentity(sourceUri, bucketName);
  }

  /**
   * Generates identity for S3 object.
   * Identity model for S3 object:
   * MD5(source identity, bucket, object key)
   *
   * This should not be used for Hive external table to link to their respective S3 location. 
   *
   * @param s Source that the S3 Object is coming from.
   * @param bucketName Name of the bucket that this S3Object belongs to.
   * @param objectName Name of the object. A leading '/' is stripped before hashing.
   * @return MD5 of the path.
   */
  public static String generateObjectIdentity(Source s, String bucketName, String objectName) {
    // Strips one leading '/', so "/a/b" and "a/b" hash to the same identity; "//a/b" still keeps
    // one slash.
    objectName = S3Utils.sanitizeS3Key(objectName);
    return generateIdentity(s.getIdentity(), bucketName, objectName);
  }

  /**
   * Generates identity for S3 object. Same functionality as 
   * generateObjectIdentity(Source, String, String).
   *
   * This should not be used for Hive external table to link to their respective S3 location. 
   *
   * @param sourceUri Identity of the s3 source that the object belongs to.
   * @param bucketName Name of the bucket that this S3Object belongs to.
   * @param objectName Name of the object. A leading '/' is stripped before hashing.
   * @return MD5 of the path.
   */
  public static String generateObjectIdentity(String sourceUri, String bucketName, String objectName) {
    objectName = S3Utils.sanitizeS3Key(objectName);
    return generateIdentity(sourceUri, bucketName, objectName);
  }

  /**
   * Generate s3 file system entity identity from the path
   *
   * @param sourceUri s3 Source identity
   * @param path The path passed into this method can point to either an s3 bucket or an s3 object
   * @return MD5ified identity of either a bucket or an object
   */
  public static String generateS3IdentityFromPath(String sourceUri, String path) {
    S3Path s3path = new S3Path(path);

    // A bucket hashes two values and an object three, so each path kind must go to its own
    // generator for identities to match those built directly.
    if (EntityType.S3BUCKET == s3path.getType()) {
      return generateBucketIdentity(sourceUri, s3path.getBucketName());
    } else {
      return generateObjectIdentity(sourceUri, s3path.getBucketName(), s3path.getObjectKey());
    }
  }

  /**
   * Generate file system entity identity from the path
   *
   * @param s Source of the s3 entity
   * @param path The path passed into this method can point to either an s3 bucket or an s3 object
   * @return MD5ified identity of either a bucket or an object
   */
  public static String generateS3IdentityFromPath(Source s, String path) {
    S3Path s3path = new S3Path(path);

    // Must branch exactly like the String overload so that both overloads agree for the same path.
    if (EntityType.S3BUCKET == s3path.getType()) {
      return generateBucketIdentity(s.getIdentity(), s3path.getBucketName());
    } else {
      return generateObjectIdentity(s.getIdentity(), s3path.getBucketName(), s3path.getObjectKey());
    }
  }

  /**
   * Returns the path unchanged with no hashing, so an unlinked entity is keyed by its raw path
   * string.
   */
  public static String generateS3UnlinkedIdentity(String s3aPath) {
    return s3aPath;
  }

}
