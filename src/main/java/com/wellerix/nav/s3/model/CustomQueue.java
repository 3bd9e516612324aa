package com.wellerix.nav.s3.model;

/**
 * A queue named in the custom-queues JSON: [{"queueUrl": "...", "region": "..."}].
 */
public class CustomQueue {
  public String queueUrl;
  public String region;
}
