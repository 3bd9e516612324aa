package com.wellerix.nav.search;

/**
 * The fields of the catalog's Solr schema.
 */
public enum SchemaField {
  IDENTITY("identity"),
  ID("id"),
  SOURCE_ID("sourceId"),
  SOURCE_TYPE("sourceType"),
  TYPE("type"),
  ORIGINAL_NAME("originalName"),
  DELETED("deleted"),
  DELETE_TIME("deleteTime"),
  EXTRACTOR_RUN_ID("extractorRunId"),
  FIRST_CLASS_PARENT_ID("firstClassParentId"),
  PARENT_PATH("parentPath"),
  /**
   * A prefix: each property is stored in a field of its own, named by the prefix and its key.
   */
  TECHNICAL_PROPERTIES("tp_"),
  DEPTH("depth"),
  REGION("region"),
  CREATED("created"),
  OWNER("owner"),
  OWNER_ID("ownerId"),
  FILE_SYSTEM_PATH("fileSystemPath"),
  BUCKET_NAME("bucketName"),
  SIZE("size"),
  LAST_MODIFIED("lastModified"),
  ETAG("eTag"),
  STORAGE_CLASS("storageClass"),
  SEQUENCER("sequencer"),
  VERSION_ID("versionId"),
  ENCRYPTION("encryption"),
  IMPLICIT("implicit"),
  CHILD_ID("childId"),
  CHILD_TYPE("childType"),
  CHILD_SOURCE_TYPE("childSourceType"),
  PARENT_ID("parentId"),
  PARENT_TYPE("parentType"),
  PARENT_SOURCE_TYPE("parentSourceType"),
  UNLINKED_PARENT_ID("unlinkedParentId"),
  UNLINKED("unlinked");

  private final String fieldName;

  SchemaField(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
