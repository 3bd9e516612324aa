package com.wellerix.nav.s3.extractor;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Associates SQS queue URLs with their corresponding latest state.
 * 
 */
class S3IncrementalExtractorState {
  public Map<String, SqsQueue> queueStates;

  public S3IncrementalExtractorState() {
    // Starts empty, so callers can put entries without a null check.
    this.queueStates = Maps.newHashMap();
  }
}
