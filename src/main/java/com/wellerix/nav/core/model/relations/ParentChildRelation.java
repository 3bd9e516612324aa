/*
 * Relation bean that ties a child entity to its parent, with each end described by id, entity type
 * and source type. SolrManager writes every Field getter here and on Relation into the relations
 * core. A relation made before its parent is known carries the parent's path in unlinkedParentId
 * and has the unlinked flag set. Linker later sets parentId, clears the path and the flag, and
 * writes the relation again. The nested builder fills a single instance through the setters, so
 * any field it never sets stays null, or false for the flag.
 */
package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * Links a child entity to its parent. An unlinked relation names its parent by path in
 * unlinkedParentId until the linker resolves it to an id.
 */
public class ParentChildRelation extends Relation {
  private Long childId;
  private EntityType childType;
  private SourceType childSourceType;
  private Long parentId;
  private EntityType parentType;
  private SourceType parentSourceType;
  /**
   * A parent path that Linker passes to the S3 object resolver; Linker sets it to null once
   * parentId holds the resolved id.
   */
  private String unlinkedParentId;

  /**
   * Returns a fresh builder; the wildcard lets callers chain calls without naming the self type.
   */
  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Field(SchemaField.CHILD_ID)
  public Long getChildId() {
    return childId;
  }

  public void setChildId(Long childId) {
    this.childId = childId;
  }

  @Field(SchemaField.CHILD_TYPE)
  public EntityType getChildType() {
    return childType;
  }

  public void setChildType(EntityType childType) {
    this.childType = childType;
  }

  @Field(SchemaField.CHILD_SOURCE_TYPE)
  public SourceType getChildSourceType() {
    return childSourceType;
  }

  public void setChildSourceType(SourceType childSourceType) {
    this.childSourceType = childSourceType;
  }

  @Field(SchemaField.PARENT_ID)
  public Long getParentId() {
    return parentId;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  @Field(SchemaField.PARENT_TYPE)
  public EntityType getParentType() {
    return parentType;
  }

  public void setParentType(EntityType parentType) {
    this.parentType = parentType;
  }

  @Field(SchemaField.PARENT_SOURCE_TYPE)
  public SourceType getParentSourceType() {
    return parentSourceType;
  }

  public void setParentSourceType(SourceType parentSourceType) {
    this.parentSourceType = parentSourceType;
  }

  @Field(SchemaField.UNLINKED_PARENT_ID)
  public String getUnlinkedParentId() {
    return unlinkedParentId;
  }

  public void setUnlinkedParentId(String unlinkedParentId) {
    this.unlinkedParentId = unlinkedParentId;
  }

  /**
   * Self-typed, so that a subclass's builder keeps its own type through the chain.
   */
  public static class Builder<T extends Builder<T>> {
    /**
     * Each builder owns one relation from the moment it is created, and every call changes it in
     * place. Build hands out that same object, so a second build returns the same instance and
     * later builder calls still change it.
     */
    private final ParentChildRelation relation = new ParentChildRelation();

    @SuppressWarnings("unchecked")
    private T self() {
      return (T) this;
    }

    public T id(Long id) {
      relation.setId(id);
      return self();
    }

    public T childId(Long childId) {
      relation.setChildId(childId);
      return self();
    }

    public T childType(EntityType childType) {
      relation.setChildType(childType);
      return self();
    }

    public T childSourceType(SourceType childSourceType) {
      relation.setChildSourceType(childSourceType);
      return self();
    }

    public T parentId(Long parentId) {
      relation.setParentId(parentId);
      return self();
    }

    public T parentType(EntityType parentType) {
      relation.setParentType(parentType);
      return self();
    }

    public T parentSourceType(SourceType parentSourceType) {
      relation.setParentSourceType(parentSourceType);
      return self();
    }

    public T unlinkedParentId(String unlinkedParentId) {
      relation.setUnlinkedParentId(unlinkedParentId);
      return self();
    }

    /**
     * RelationManager.findUnlinkedRelations only returns relations with this flag set, so set it
     * together with unlinkedParentId.
     */
    public T isUnlinked(boolean unlinked) {
      relation.setUnlinked(unlinked);
      return self();
    }

    public T sourceType(SourceType sourceType) {
      relation.setSourceType(sourceType);
      return self();
    }

    public T sourceId(Long sourceId) {
      relation.setSourceId(sourceId);
      return self();
    }

    public T extractorRunId(String extractorRunId) {
      relation.setExtractorRunId(extractorRunId);
      return self();
    }

    public ParentChildRelation build() {
      return relation;
    }
  }
}
