/*
 * Holds named URI schemes whose toString gives the bare scheme text, such as s3a for AWS_SCHEME.
 */
package com.wellerix.cmf.service;

public class Enums {

  public enum Scheme {
    AWS_SCHEME("s3a");

    private final String scheme;

    Scheme(String scheme) {
      this.scheme = scheme;
    }

    @Override
    public String toString() {
      return scheme;
    }
  }
}
