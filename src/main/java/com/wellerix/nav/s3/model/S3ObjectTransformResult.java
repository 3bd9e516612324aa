/*
 * Pairs an optional transformed S3 object with an optional message id to skip. Either, both or
 * neither may be present, since the constructor checks nothing.
 */
package com.wellerix.nav.s3.model;

import com.google.common.base.Optional;

public class S3ObjectTransformResult {

    private Optional<S3Object> s3Object;
    private Optional<String> skipMessageId;

    public S3ObjectTransformResult(Optional<S3Object> s3Object, Optional<String> skipMessageId) {
        this.skipMessageId = skipMessageId;
        this.s3Object = s3Object;
    }

    public Optional<S3Object> getS3Object() {
        return s3Object;
    }

    public Optional<String> getSkipMessageId() {
        return skipMessageId;
    }
}
