package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.persist.solr.QueryField;
import com.wellerix.nav.search.SchemaField;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;

/**
 * Reads and writes the relations of the catalog, which live in a core of their own.
 */
public class RelationManager extends SolrManager {

  RelationManager(SolrServer server) {
    super(server);
  }

  public void persist(Relation relation, boolean partial) {
    write(relation, partial);
  }

  /**
   * The committed relations of the source and run whose parent is still known by path only.
   */
  public List<ParentChildRelation> findUnlinkedRelations(Long sourceId, String extractorRunId) {
    String query = new QueryField(SchemaField.SOURCE_ID).eq(sourceId)
        .and(new QueryField(SchemaField.EXTRACTOR_RUN_ID).eq(extractorRunId))
        .and(new QueryField(SchemaField.UNLINKED).isTrue())
        .getQueryString();
    return readAll(new SolrQuery(query), doc -> read(doc, ParentChildRelation.class));
  }
}
