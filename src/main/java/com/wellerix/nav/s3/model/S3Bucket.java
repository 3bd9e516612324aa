/*
 * Models one S3 bucket as a searchable entity, carrying its region, creation time and owner
 * details beside the name kept by the parent entity. The full constructor derives the entity
 * identity from the source and bucket name, and the getters tagged with schema fields supply the
 * indexed values. The no-argument constructor leaves every field null, so the setters must fill
 * them in.
 */
package com.wellerix.nav.s3.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

@Searchable(type = "s3_bucket",
        sourceTypes = {SourceType.S3},
        entityTypes = {EntityType.S3BUCKET},
        displayName = "S3 Bucket",
        description = "An AWS S3 Bucket")
public class S3Bucket extends Entity {

    private String region;
    private Instant creationTime;
    private String owner;
    private String ownerId;

    public S3Bucket() {

    }

    // The bucket name becomes the original name, which S3Path reads back as the bucket name. The
    // source must be non-null, because both the identity and the source id come from it.
    public S3Bucket(Long id, String bucketName, String region, Source source, Instant creationTime, String owner, String ownerId) {
        super(S3IdGenerator.generateBucketIdentity(source, bucketName), id, source.getId());
        setOriginalName(bucketName);
        this.region = region;
        this.creationTime = creationTime;
        this.owner = owner;
        this.ownerId = ownerId;
    }

    @Field(SchemaField.REGION)
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Field(value = SchemaField.CREATED, type = "date")
    public Instant getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Instant creationTime) {
        this.creationTime = creationTime;
    }

    @Field(SchemaField.OWNER_ID)
    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Field(SchemaField.OWNER)
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public EntityType getType() {
        return EntityType.S3BUCKET;
    }

    // Sets the run id and returns this same bucket so that calls can be chained.
    public S3Bucket withExtractorRunId(String extractorRunId) {
        setExtractorRunId(extractorRunId);
        return this;
    }

}
