/*
 * Kinds of entity source, stored by name and read back with Enum.valueOf.
 */
package com.wellerix.nav.core.model;

public enum SourceType {
  S3
}
