/*
 * Entity kinds, stored by name; ElementManager picks each document's class from it.
 */
package com.wellerix.nav.core.model;

public enum EntityType {
  S3BUCKET,
  DIRECTORY,
  FILE
}
