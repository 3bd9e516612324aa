/*
 * Checks the S3 path helpers. It tests how an s3a URL splits into bucket name, object key and
 * entity type, and how parent keys and parent paths come from keys. It also checks that identities
 * built from a path match those built from bucket and key, whether the source is given as an
 * object or an identity string.
 */
package com.wellerix.nav.s3;

import static org.junit.jupiter.api.Assertions.*;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.s3.model.S3Path;
import org.junit.jupiter.api.Test;

class S3PathTest {
  private static final Source SOURCE =
      new Source("src-identity", 1L, null, "S3", "S3", SourceType.S3);

  @Test
  void pathsAreSplitIntoBucketAndKey() {
    // A URL with no key, with or without a trailing slash, is a bucket. A key ending in a slash is
    // a directory, and any other key is a file. Only the s3a scheme is accepted.
    S3Path bucket = new S3Path("s3a://bkt");
    assertEquals("bkt", bucket.getBucketName());
    assertEquals("", bucket.getObjectKey());
    assertEquals(EntityType.S3BUCKET, bucket.getType());
    assertEquals(EntityType.S3BUCKET, new S3Path("s3a://bkt/").getType());
    S3Path dir = new S3Path("s3a://bkt/a/b/");
    assertEquals("bkt", dir.getBucketName());
    assertEquals("a/b/", dir.getObjectKey());
    assertEquals(EntityType.DIRECTORY, dir.getType());
    assertEquals(EntityType.FILE, new S3Path("s3a://bkt/x.txt").getType());
    assertThrows(IllegalStateException.class, () -> new S3Path("s3://bkt/x"));
  }

  @Test
  void parentKeysAndParentPaths() {
    // A parent key ends in a slash and keeps the leading slash of its input. A key of one segment,
    // such as a, has the parent /.
    assertEquals("/a/", S3Utils.getParentKey("/a/b/"));
    assertEquals("/a/", S3Utils.getParentKey("/a/b"));
    assertEquals("/", S3Utils.getParentKey("/a/"));
    assertEquals("/", S3Utils.getParentKey("a"));
    assertEquals("a/b/", S3Utils.getParentKey("a/b/c.txt"));
    // Only one leading slash is dropped, so //a becomes /a.
    assertEquals("a/b", S3Utils.sanitizeS3Key("/a/b"));
    assertEquals("a/b", S3Utils.sanitizeS3Key("a/b"));
    assertEquals("/a", S3Utils.sanitizeS3Key("//a"));
    assertEquals("s3a://bkt/a/b/", S3Utils.getS3ParentPath("bkt", "a/b/c.txt"));
    assertEquals("s3a://bkt/a/", S3Utils.getS3ParentPath("bkt", "/a/b/"));
    assertEquals("s3a://bkt/", S3Utils.getS3ParentPath("bkt", "x.txt"));
  }

  @Test
  void identitiesFromPathsMatchDirectIdentities() {
    String bucketId = S3IdGenerator.generateBucketIdentity(SOURCE, "bkt");
    assertEquals(bucketId, S3IdGenerator.generateS3IdentityFromPath(SOURCE, "s3a://bkt"));
    assertEquals(bucketId, S3IdGenerator.generateS3IdentityFromPath("src-identity", "s3a://bkt/"));
    // A leading slash on the key does not change the identity. The directory key a/ still differs
    // from the bucket.
    for (String key : new String[] {"x.txt", "a/b/c.txt", "a/"}) {
      String objectId = S3IdGenerator.generateObjectIdentity(SOURCE, "bkt", key);
      assertNotEquals(bucketId, objectId);
      assertEquals(objectId, S3IdGenerator.generateObjectIdentity("src-identity", "bkt", "/" + key));
      assertEquals(objectId, S3IdGenerator.generateS3IdentityFromPath(SOURCE, "s3a://bkt/" + key));
      assertEquals(objectId,
          S3IdGenerator.generateS3IdentityFromPath("src-identity", "s3a://bkt/" + key));
    }
  }
}
