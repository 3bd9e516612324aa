package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.s3.ApiLimitReachedException;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class keeps the counter for aws apis and increments the counter when an api is called.
 * ApiLimitReachedException is thrown if the counter goes over the specified limit.
 */
class ApiCounter {
  private final long maxCount;
  private AtomicLong apiCount;

  ApiCounter(AtomicLong apiCount, long maxCount) {
    this.maxCount = maxCount;
    this.apiCount = apiCount;
  }

  void incrementApiCount() {
    // The count rises before the check, so with maxCount 10 the 11th call throws. Calls after that
    // keep raising the shared AtomicLong.
    if (apiCount.incrementAndGet() > maxCount) {
      throw new ApiLimitReachedException();
    }
  }
}
