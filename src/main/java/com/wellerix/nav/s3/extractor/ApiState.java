package com.wellerix.nav.s3.extractor;

import org.joda.time.Instant;

/**
 * DTO for storing api count and last reset time
 */
class ApiState {
  public long apiCount = 0L;
  /**
   * A new state starts at zero calls, with the reset time set to when it was created.
   */
  public Instant lastResetTime = Instant.now();

  public ApiState() {}
}
