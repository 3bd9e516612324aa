/*
 * Each EntitiesQuery instance builds its own QueryField for every entity schema field used in
 * filters. Callers pick a field and turn a value into Solr query text with eq, in, isTrue or like.
 */
package com.wellerix.nav.persist.solr;

import com.wellerix.nav.search.SchemaField;

/**
 * The entity fields that filters are built on.
 */
public class EntitiesQuery {
  /**
   * The fields are public so callers can write fromEntities().type.eq("X"), which gives the filter
   * type:"X".
   */
  public final QueryField sourceType = new QueryField(SchemaField.SOURCE_TYPE);
  public final QueryField type = new QueryField(SchemaField.TYPE);
  public final QueryField extractorRunId = new QueryField(SchemaField.EXTRACTOR_RUN_ID);
  public final QueryField deleted = new QueryField(SchemaField.DELETED);
  public final QueryField bucketName = new QueryField(SchemaField.BUCKET_NAME);
  public final QueryField implicit = new QueryField(SchemaField.IMPLICIT);
  /**
   * The object key.
   */
  public final QueryField elementPath = new QueryField(SchemaField.FILE_SYSTEM_PATH);
  public final QueryField identity = new QueryField(SchemaField.IDENTITY);
  public final QueryField originalName = new QueryField(SchemaField.ORIGINAL_NAME);
}
