/*
 * Unchecked exception to throw when an API usage limit is reached.
 */
package com.wellerix.nav.s3;

public class ApiLimitReachedException extends RuntimeException {
  public ApiLimitReachedException() {
    super();
  }

  public ApiLimitReachedException(String message) {
    super(message);
  }
}
