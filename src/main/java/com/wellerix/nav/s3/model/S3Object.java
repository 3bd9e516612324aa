/*
 * Models an S3 object key as a searchable entity, either a file or a directory, with bucket,
 * region, size, timestamps, ETag, owner, storage class, sequencer, version, encryption and flags
 * for implicit and new objects. Setting the key through setFileSystemPath sanitizes it and
 * recomputes the type and depth from it. The main constructor relies on that step to derive the
 * display name. The shorter constructors delegate with null for the fields they omit, and the with
 * methods set a value and return this for chaining.
 */
package com.wellerix.nav.s3.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Strings;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

@Searchable(type = "s3_object",
        sourceTypes = {SourceType.S3},
        entityTypes = {EntityType.DIRECTORY, EntityType.FILE},
        displayName = "S3 Object",
        description = "An AWS S3 Object or Folder")
public class S3Object extends Entity {

    // Holds the sanitized key: its trailing slash decides the type and its slash count decides the
    // depth.
    private String fileSystemPath;
    private String bucketName;
    private String region;
    private Long size;
    private Instant lastModified;
    private EntityType type;
    private String eTag;
    private String owner;
    private String ownerId;
    private String versionId;
    private String storageClass;
    private String sequencer;
    private String encryption;
    private boolean isImplicit;
    // Unlike isImplicit, this flag is not tagged as a schema field, and no constructor sets it.
    private boolean isNewObject;
    private Long depth;

    public S3Object() {

    }

    public S3Object(Long id, Long bucketId, String fileSystemPath, String bucketName, Source source, Instant lastModified) {
        // Delegates with region, size, ETag, owner, owner id and storage class all null.
        this(id, bucketId, fileSystemPath, bucketName, source,  null, null, null,  lastModified, null, null, null);
    }

    public S3Object(Long id, Long bucketId, String fileSystemPath, String bucketName, Source source, String region, Long size, Instant lastModified) {
        this(id, bucketId, fileSystemPath, bucketName, source,  region, size, null,  lastModified, null, null, null);
    }

    public S3Object(Long id, Long bucketId, String fileSystemPath, String bucketName, Source source, String region, Long size,
                    String eTag, Instant lastModified, String owner, String ownerId, String storageClass) {
        // The identity comes from the source, the bucket name and the unsanitized key argument.
        // The source must be non-null.
        super(S3IdGenerator.generateObjectIdentity(source, bucketName, fileSystemPath), id, source.getId());
        this.bucketName = bucketName;
        this.region = region;
        this.eTag = eTag;
        this.size = size;
        this.lastModified = lastModified;
        this.owner = owner;
        this.ownerId = ownerId;
        this.storageClass = storageClass;
        this.setFirstClassParentId(bucketId);
        // This must run before getObjectName, which reads the sanitized key that this call stores.
        setFileSystemPath(fileSystemPath);
        setOriginalName(getObjectName());
        setImplicit(false);
        // Uses the raw constructor argument rather than the sanitized field.
        setParentPath(S3Utils.getS3ParentPath(bucketName, fileSystemPath));
    }

    @Field(SchemaField.FILE_SYSTEM_PATH)
    public String getFileSystemPath() {
        return fileSystemPath;
    }

    public void setFileSystemPath(String key) {
        this.fileSystemPath = S3Utils.sanitizeS3Key(key);
        // For example, key a/b/c.txt has no trailing slash, so it is a FILE with two slashes and
        // depth 2. Key a/b/ is a DIRECTORY whose two slashes give depth 1.
        this.type = getTypeByKey();
        // a directory key ends with '/', which is not counted as a level
        this.depth = EntityType.DIRECTORY.equals(this.type) ? getDepthByKey() - 1 : getDepthByKey();

    }

    @Field(SchemaField.BUCKET_NAME)
    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    @Field(SchemaField.REGION)
    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Field(value = SchemaField.SIZE, type = "size")
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @Field(value = SchemaField.LAST_MODIFIED, type = "date")
    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    @Field(SchemaField.ETAG)
    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    @Override
    public EntityType getType() {
        return this.type;
    }

    public void setType(EntityType type) {
        // Overrides the key-derived type until the next setFileSystemPath call recomputes it.
        this.type = type;
    }

    @Field(SchemaField.OWNER)
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Field(SchemaField.OWNER_ID)
    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Field(SchemaField.STORAGE_CLASS)
    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    @Field(SchemaField.SEQUENCER)
    public String getSequencer() {
        return sequencer;
    }

    public void setSequencer(String sequencer) {
        this.sequencer = sequencer;
    }

    @Field(SchemaField.VERSION_ID)
    public String getVersionId() {
        return this.versionId;
    }

    public void setVersionId(String versionId) { this.versionId = versionId; }

    @Field(SchemaField.ENCRYPTION)
    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        // Null becomes the empty string, so this setter never stores null.
        this.encryption = Strings.nullToEmpty(encryption);
    }

    public S3Object withEncryption(String encryption) {
        setEncryption(encryption);
        return this;
    }

    public S3Object withMetadata(Map<String, String> metadata) {
        // Hands the map to the entity's technical properties.
        setTechnicalProperties(metadata);
        return this;
    }

    @Field(SchemaField.IMPLICIT)
    public boolean isImplicit() {
        return isImplicit;
    }

    public void setImplicit(boolean implicit) {
        this.isImplicit = implicit;
    }

    public S3Object withIsImplicit(boolean implicit) {
        setImplicit(implicit);
        return this;
    }

    @Field(SchemaField.DEPTH)
    public Long getDepth() {
      return depth;
    }

    public void setDepth(Long depth) {
        // Overwrites the depth computed from the key; setFileSystemPath recomputes it.
        this.depth = depth;
    }

    public S3Object withExtractorRunId(String extractorRunId) {
        setExtractorRunId(extractorRunId);
        return this;
    }

    // Reports the flag set through setNewObject or withNewObject; the constructors leave it false.
    public boolean isNewObject() {
        return isNewObject;
    }

    public void setNewObject(boolean newObject) {
        isNewObject = newObject;
    }

    public S3Object withNewObject(boolean newObject) {
        this.setNewObject(newObject);
        return this;
    }

    private EntityType getTypeByKey() {
        // Reads the last character, so the key must be non-empty or charAt throws
        // StringIndexOutOfBoundsException.
        return fileSystemPath.charAt(fileSystemPath.length() - 1) == '/' ? EntityType.DIRECTORY : EntityType.FILE;
    }

    // Returns the last path segment after dropping one trailing slash. For example, a/b/ gives b,
    // a/b/c.txt gives c.txt, and a key with no slash is returned whole.
    private String getObjectName() {
        String displayName = fileSystemPath;
        if (fileSystemPath.endsWith("/")) {
            displayName = fileSystemPath.substring(0, fileSystemPath.length() - 1);
        }

        int lastSlash = displayName.lastIndexOf("/");
        return lastSlash == -1 ? displayName : displayName.substring(lastSlash + 1);
    }

    private long getDepthByKey() {
        // Counts every slash in the key, so doubled slashes each add a level.
        return StringUtils.countMatches(fileSystemPath, "/");
    }

}
