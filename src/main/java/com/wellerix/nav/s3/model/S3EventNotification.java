/*
 * Holds one S3 event record as public nested fields. The event name, time, region and message id
 * sit at the top level, and the bucket name plus the object key, size, ETag and sequencer sit
 * under s3. The getters reach through s3.bucket and s3.object, so they need those nested objects
 * to exist. The full constructor builds all three, while the no-argument constructor leaves s3
 * null for code that fills the public fields directly.
 */
package com.wellerix.nav.s3.model;

import org.joda.time.Instant;

public class S3EventNotification {

    public static class S3 {
        public static class Bucket {
            public String name;
        }
        public static class Object {
            public String key;
            public Long size;
            public String eTag;
            public String sequencer;
        }
        public Bucket bucket;
        public Object object;
    }

    public String awsRegion;
    public Instant eventTime;
    public String eventName;
    public S3 s3;
    public String messageId;

    public String getEventName() {
        return eventName;
    }

    public Instant getEventTime() {
        return eventTime;
    }

    public String getBucketName() {
        return s3.bucket.name;
    }

    public String getObjectKey() {
        return s3.object.key;
    }

    public String getObjectSequencer() {
        return s3.object.sequencer;
    }

    public Long getObjectSize() {
        return s3.object.size;
    }

    public String getObjectEtag() {
        return s3.object.eTag;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Writes into the nested object in place, so every holder of this notification sees the new
     * sequencer.
     */
    public void setObjectSequencer(String sequencer) {
        this.s3.object.sequencer = sequencer;
    }

    /**
     * Fluent form of setObjectSequencer that returns this same instance, not a copy.
     */
    public S3EventNotification withSequencer(String sequencer) {
        setObjectSequencer(sequencer);
        return this;
    }

    public S3EventNotification() {

    }

    public S3EventNotification(String key, String bucket, String region, Long size, Instant eventTime, String etag, String sequencer, String messageId, String eventName) {
        this.s3 = new S3();
        this.s3.object = new S3.Object();
        this.s3.bucket = new S3.Bucket();

        this.s3.object.size = size;
        this.s3.object.key = key;
        this.awsRegion = region;
        this.s3.bucket.name = bucket;
        this.eventTime = eventTime;
        this.s3.object.eTag = etag;
        this.s3.object.sequencer = sequencer;
        this.messageId = messageId;
        this.eventName = eventName;
    }

}
