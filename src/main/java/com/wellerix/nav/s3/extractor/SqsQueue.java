/*
 * Pairs an SQS queue's URL with its ARN in public, mutable fields.
 */
package com.wellerix.nav.s3.extractor;

/**
 * The queue URL and ARN.
 */
class SqsQueue {
  public String queueUrl;
  public String queueArn;

  /**
   * Leaves both fields null until they are assigned directly.
   */
  public SqsQueue() {
  }

  public SqsQueue(String queueUrl, String queueArn) {
    this.queueUrl = queueUrl;
    this.queueArn = queueArn;
  }
}
