/*
 * Base bean for catalog entities. SolrManager.write turns each Field getter into a document field.
 * SolrManager.read builds a subclass through its no-argument constructor and feeds each field back
 * through the setter of the same name. Getters without a setter, source type and type, are written
 * but recomputed on read. They therefore come from the subclass's Searchable annotation and its
 * getType. Boxed fields stay null until set, and null values are left out of written documents.
 */
package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.search.SchemaField;

import java.util.Map;

/**
 * An element of the catalog. Every getter marked with {@link Field} is stored and read back
 * through the setter of the same name.
 */
public abstract class Entity {
  private String identity;
  private Long id;
  private Long sourceId;
  private String originalName;
  private Boolean deleted;
  private Long deleteTime;
  private String extractorRunId;
  private Long firstClassParentId;
  private String parentPath;
  /**
   * Written as one field per key, named as the schema field name followed by the key. Read back by
   * collecting every document field with that prefix, so an empty or absent map reads back as
   * null.
   */
  private Map<String, String> technicalProperties;

  /**
   * SolrManager.read instantiates subclasses through getDeclaredConstructor, so each subclass
   * needs a no-argument constructor of its own.
   */
  public Entity() {
  }

  public Entity(String identity, Long id, Long sourceId) {
    this.identity = identity;
    this.id = id;
    this.sourceId = sourceId;
  }

  @Field(SchemaField.IDENTITY)
  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  @Field(SchemaField.ID)
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Field(SchemaField.SOURCE_ID)
  public Long getSourceId() {
    return sourceId;
  }

  public void setSourceId(Long sourceId) {
    this.sourceId = sourceId;
  }

  /**
   * The first source type of the class's {@link Searchable}.
   */
  @Field(SchemaField.SOURCE_TYPE)
  public SourceType getSourceType() {
    // Needs a Searchable annotation with at least one source type on the runtime class. It is
    // derived on each call, so there is no setter and reading a document never sets it.
    return getClass().getAnnotation(Searchable.class).sourceTypes()[0];
  }

  @Field(SchemaField.TYPE)
  public abstract EntityType getType();

  @Field(SchemaField.ORIGINAL_NAME)
  public String getOriginalName() {
    return originalName;
  }

  public void setOriginalName(String originalName) {
    this.originalName = originalName;
  }

  /**
   * SolrManager.setter strips the is prefix, so on read this pairs with setDeleted.
   */
  @Field(SchemaField.DELETED)
  public Boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  @Field(SchemaField.DELETE_TIME)
  public Long getDeleteTime() {
    return deleteTime;
  }

  public void setDeleteTime(Long deleteTime) {
    this.deleteTime = deleteTime;
  }

  @Field(SchemaField.EXTRACTOR_RUN_ID)
  public String getExtractorRunId() {
    return extractorRunId;
  }

  public void setExtractorRunId(String extractorRunId) {
    this.extractorRunId = extractorRunId;
  }

  @Field(SchemaField.FIRST_CLASS_PARENT_ID)
  public Long getFirstClassParentId() {
    return firstClassParentId;
  }

  public void setFirstClassParentId(Long firstClassParentId) {
    this.firstClassParentId = firstClassParentId;
  }

  /**
   * The full S3 path of the parent, such as s3a://bucket/a/.
   */
  @Field(SchemaField.PARENT_PATH)
  public String getParentPath() {
    return parentPath;
  }

  public void setParentPath(String parentPath) {
    this.parentPath = parentPath;
  }

  @Field(SchemaField.TECHNICAL_PROPERTIES)
  public Map<String, String> getTechnicalProperties() {
    return technicalProperties;
  }

  public void setTechnicalProperties(Map<String, String> technicalProperties) {
    this.technicalProperties = technicalProperties;
  }
}
