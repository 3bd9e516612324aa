package com.wellerix.nav.s3;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.s3.model.S3Bucket;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3Path;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Utility class for working with S3-related stuff.
 */
public class S3Utils {

  /**
   * Return the parent key of the given input key
   *
   * For example, /a/b/ would have a parent key of /a/. /a/b would have a parent key of /a/.
   * /a/ would give back /.
   *
   * @param key
   * @return parent key.
   */
  public static String getParentKey(String key) {
    // A trailing '/' is skipped by searching from length-2. For "/a/b/" the search starts at 3 and
    // finds 2, giving "/a/". The key must be non-empty, since charAt(-1) throws.
    int lastIndex = ( (key.charAt(key.length() -1) == '/') ? key.lastIndexOf("/",
        key.length() - 2) : key.lastIndexOf("/"));

    // A slash only at index 0, or no slash, means root. For "/a/" the search starts at 1 and finds
    // 0, giving "/"; "a" gives "/".
    return (lastIndex == 0 || lastIndex == -1) ? "/" : key.substring(0, lastIndex) + "/";
  }

  /**
   * Return the source url. There is 1 source for S3. All buckets
   * must be registered under the source URL
   */
  public static String getS3SourceUrl() {
    return "S3";
  }

  /** get the s3 Source entity, creating it if absent
   *
   * @param sm SourceManager instance used to pull out the source
   * @return Source object that corresponds to the s3 source.
   */
  public static Source getS3Source(SourceManager sm) {
    String url =  getS3SourceUrl();
    // Repeated calls return the existing global source rather than a new one.
    return sm.createIfAbsentGlobalSource("S3", url, SourceType.S3, "S3");
  }

  /**
   * Is the passed in path an s3 path?
   *
   * @param path URL of a File Status
   * @return if this path is an s3 path
   */
  public static boolean isS3Path(String path) {
    // Case-sensitive prefix match on the client scheme only; the rest of the path is not checked.
    return path.startsWith(S3Path.SUPPORTED_S3_CLIENT);
  }

  /**
   * Return the entity type associated with this path
   *
   * @param path URL created based on fileStatus
   * @return The type of the entity the path points to
   */
  public static EntityType getEntityTypeFromPath(String path) {
    S3Path s3Path = new S3Path(path);
    return s3Path.getType();
  }

  /**
   * Return a cleaned up version of the s3 object key. Will strip off leading
   * /, if included as part of the key.
   *
   * @param key
   * @return Sanitized version of the key.
   */
  public static String sanitizeS3Key(String key) {
    // A null key throws NullPointerException.
    return (key.indexOf("/") == 0 ? key.substring(1) : key);
  }

  /**
   * Adds a / after a key for a folder if absent so that it matches names inside
   * the hive metastore.
   *
   * @param key
   * @return Sanitized version of the key with an slash explicity appended to the key.
   */
  public static String sanitizeHiveS3Directory(String key) {
    // Adds at most one slash, so "a" becomes "a/" and "a/" is unchanged.
    return (key.endsWith("/") ? key : key + "/");
  }

  /**
   * Given a collection of s3 entities, populate a map of
   * <s3-element-path, element-id>.
   * @param fsEntities
   * @return Map of <s3-element-path, element-id>.
   */
  public static Map<String, Long> getS3PathIdMapFromEntities(Collection<Entity> fsEntities) {
    Map<String, Long> pathToIdMap = Maps.newHashMap();
    for (Entity fse : fsEntities) {
      // If two entities map to the same path, the later entity's id replaces the earlier one.
      pathToIdMap.put(getS3Path(fse), fse.getId());
    }
    return pathToIdMap;
  }

  public static String getS3Path(Entity entity) {
    // Throws IllegalStateException for entities from any other source type.
    Preconditions.checkState(SourceType.S3.equals(entity.getSourceType()),
        "Entity must have S3 as source type.");

    // Any type other than S3BUCKET is cast to S3Object, so other entity classes throw
    // ClassCastException.
    return EntityType.S3BUCKET.equals(entity.getType()) ?
        new S3Path((S3Bucket)entity).getS3PathString() : new S3Path((S3Object)entity).getS3PathString();
  }

  public static String getS3ParentPath(String bucketName, String objectName) {
    return new S3Path(bucketName, objectName).getS3ParentPath().getS3PathString();
  }

  public static String getS3StateJsonFileName() {
    // The state file name is the source URL string, "S3".
    return getS3SourceUrl();
  }
}
