/*
 * Tracks the pending change for one S3 object: its persisted id, key, bucket, region and stored
 * sequencer, plus the create and delete event records seen for it. The identity fields and flags
 * are final, while the two records can be replaced through setters. canApplyDelete combines the
 * three flags to decide whether a delete may be applied.
 */
package com.wellerix.nav.s3.model;

import org.apache.commons.lang.BooleanUtils;

public class S3ObjectChangeState {

    private final Long id;
    private final String persistedSequencer;
    private final String bucketName;
    private final String key;
    private final String region;
    private final boolean isNewObject;
    private final boolean isImplicit;
    private final boolean isDeleted;
    private S3EventNotification createRecord;
    private S3EventNotification deleteRecord;

    public S3ObjectChangeState(Long id, String key, String bucketName, String region, String persistedSequencer, S3EventNotification createRecord, S3EventNotification deleteRecord, boolean isNewObject, boolean isImplicit, Boolean isDeleted) {
        this.id = id;
        this.key = key;
        this.bucketName = bucketName;
        this.region = region;
        this.persistedSequencer = persistedSequencer;
        this.createRecord = createRecord;
        this.deleteRecord = deleteRecord;
        this.isNewObject = isNewObject;
        this.isImplicit = isImplicit;
        // A null Boolean counts as false, so the flag always ends up true or false.
        this.isDeleted = BooleanUtils.isTrue(isDeleted);
    }

    /**
     * Copies field by field, but both states point to the same two S3EventNotification instances.
     * A change made through withSequencer therefore shows in both.
     */
    public S3ObjectChangeState(S3ObjectChangeState copy) {
        this.id = copy.getId();
        this.key = copy.getKey();
        this.bucketName = copy.getBucketName();
        this.region = copy.getRegion();
        this.persistedSequencer = copy.getPersistedSequencer();
        this.createRecord = copy.getCreateRecord();
        this.deleteRecord = copy.getDeleteRecord();
        this.isNewObject = copy.isNewObject();
        this.isImplicit = copy.isImplicit();
        this.isDeleted = copy.isDeleted();
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getPersistedSequencer() {
        return persistedSequencer;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getRegion() {
        return region;
    }

    public boolean isNewObject() {
        return isNewObject;
    }

    public S3EventNotification getCreateRecord() {
        return createRecord;
    }

    public void setCreateRecord(S3EventNotification createRecord) {
        this.createRecord = createRecord;
    }

    public S3EventNotification getDeleteRecord() {
        return deleteRecord;
    }

    public void setDeleteRecord(S3EventNotification deleteRecord) {
        this.deleteRecord = deleteRecord;
    }

    public boolean isImplicit() {
        return isImplicit;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * True only when the object is not new, not implicit and not already deleted. For example,
     * isNewObject true with the other two flags false still yields false.
     */
    public boolean canApplyDelete() {
        return !this.isNewObject && !this.isImplicit && !this.isDeleted;
    }
}
