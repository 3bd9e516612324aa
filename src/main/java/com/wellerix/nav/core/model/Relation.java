package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.search.SchemaField;

/**
 * A relation between two entities, kept apart from the entities in the catalog.
 */
public abstract class Relation {
  private Long id;
  private SourceType sourceType;
  private Long sourceId;
  private String extractorRunId;
  private boolean unlinked;

  /**
   * The relations core keys its documents by this string form of the id.
   */
  @Field(SchemaField.IDENTITY)
  public String getIdentity() {
    return String.valueOf(id);
  }

  @Field(SchemaField.ID)
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Field(SchemaField.SOURCE_TYPE)
  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  @Field(SchemaField.SOURCE_ID)
  public Long getSourceId() {
    return sourceId;
  }

  public void setSourceId(Long sourceId) {
    this.sourceId = sourceId;
  }

  @Field(SchemaField.EXTRACTOR_RUN_ID)
  public String getExtractorRunId() {
    return extractorRunId;
  }

  public void setExtractorRunId(String extractorRunId) {
    this.extractorRunId = extractorRunId;
  }

  /**
   * True while the other end is only known by its path, not by an id.
   */
  @Field(SchemaField.UNLINKED)
  public boolean isUnlinked() {
    return unlinked;
  }

  public void setUnlinked(boolean unlinked) {
    this.unlinked = unlinked;
  }
}
