/*
 * Splits an S3 location into a bucket name and a key, and rebuilds it as a prefixed string. Paths
 * can come from a prefixed string, a bucket, an object or a bucket-key pair. An empty key marks
 * the bucket itself, and both getType and getS3PathString rely on that convention.
 */
package com.wellerix.nav.s3.model;

import com.wellerix.cmf.service.Enums;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.s3.S3Utils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * An S3 path split into bucket name and object key.
 */
public class S3Path {

    public final static String SUPPORTED_S3_CLIENT = Enums.Scheme.AWS_SCHEME + "://";

    private String bucketName;
    private String objectKey;

    /**
     * Parses an S3 path in the form s3a://bucket/key
     */
    public S3Path(String path) {
        // A missing prefix throws IllegalStateException, and a null path throws
        // NullPointerException on startsWith.
        Preconditions.checkState(path.startsWith(SUPPORTED_S3_CLIENT), "S3 path must begin with s3a://");
        path = path.substring(SUPPORTED_S3_CLIENT.length());
        // For example, the prefix plus logs/app/a.txt gives bucket logs and key app/a.txt, while
        // the prefix plus logs alone gives an empty key.
        int slashIndex = path.indexOf("/");
        if(slashIndex == -1) {
            this.objectKey = getEmptyKey();
            this.bucketName = path;
        } else {
            this.objectKey = path.substring(slashIndex + 1);
            this.bucketName = path.substring(0, slashIndex);
        }
    }

    public S3Path(S3Bucket bucket) {
        this.bucketName = bucket.getOriginalName();
        this.objectKey = getEmptyKey();
    }

    /**
     * Takes the object's key as stored, without sanitizing it again, unlike the two-string
     * constructor.
     */
    public S3Path(S3Object object) {
        this.bucketName = object.getBucketName();
        this.objectKey = object.getFileSystemPath();
    }

    public S3Path(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = S3Utils.sanitizeS3Key(objectKey);
    }

    public EntityType getType() {
        if(Strings.isNullOrEmpty(objectKey)) {
            return EntityType.S3BUCKET;
        }
        if(objectKey.endsWith("/")) {
            return EntityType.DIRECTORY;
        }
        return EntityType.FILE;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getS3PathString() {
        // With an empty key the result still ends in a slash, as in the prefix plus logs/.
        return SUPPORTED_S3_CLIENT + bucketName + "/" + objectKey;
    }

    public S3Path getS3ParentPath() {
        return new S3Path(bucketName, S3Utils.getParentKey(objectKey));
    }

    private String getEmptyKey() {
        return "";
    }
}
