/*
 * Gives entity access to the entities core on top of SolrManager. Persist buffers a document until
 * commit. Every query goes through readEntities, which pages through all matches and builds each
 * document as the class registered for its type field. Lookups by identity or id return the first
 * match, and counting asks Solr for zero rows.
 */
package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.persist.solr.QueryField;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.SolrDocument;

/**
 * Reads and writes the entities of the catalog. Each stored document is read back as the
 * entity class of its type. Queries see what was committed.
 */
public class ElementManager extends SolrManager {
  /**
   * A document whose type has no entry here cannot be read, because its class comes back null.
   */
  private final Map<EntityType, Class<? extends Entity>> entityClasses;

  ElementManager(SolrServer server, Map<EntityType, Class<? extends Entity>> entityClasses) {
    super(server);
    this.entityClasses = entityClasses;
  }

  public void persist(Entity entity, boolean partial) {
    write(entity, partial);
  }

  public Optional<Entity> findById(String identity) {
    return first(SolrQueryBuilder.fromEntities().identity.eq(identity));
  }

  public Optional<Entity> findByLongId(Long id) {
    return first(new QueryField(SchemaField.ID).eq(id));
  }

  public <T extends Entity> Set<T> findByIds(Collection<String> identities) {
    return Sets.newHashSet(this.<T>query(SolrQueryBuilder.fromEntities().identity.in(identities)));
  }

  public <T extends Entity> Iterable<T> query(Filter filter) {
    SolrQuery query = new SolrQuery(filter.getQueryString());
    for (SolrQuery.SortClause sortClause : filter.getOrderBy()) {
      query.addSort(sortClause);
    }
    return readEntities(query);
  }

  /**
   * Reads only the given fields, and the type that picks each entity's class.
   */
  public <T extends Entity> Collection<T> query(String solrQuery, List<String> fields) {
    SolrQuery query = new SolrQuery(solrQuery);
    query.setFields(fields.toArray(new String[0]));
    // The type field is always added so readEntities can choose the class, even when the caller
    // leaves it out of the list.
    query.addField(SchemaField.TYPE.getFieldName());
    return readEntities(query);
  }

  public long queryForCount(Filter filter) {
    SolrQuery query = new SolrQuery(filter.getQueryString());
    // With zero rows the response carries only numFound and no documents.
    query.setRows(0);
    return query(query).getResults().getNumFound();
  }

  public SolrServer getSolrServer() {
    return server;
  }

  private Optional<Entity> first(Filter filter) {
    // readAll sorts by identity after the filter's own sort clauses, so with no clauses the first
    // match has the smallest identity.
    return Optional.fromNullable(Iterables.getFirst(this.<Entity>query(filter), null));
  }

  @SuppressWarnings("unchecked")
  private <T extends Entity> List<T> readEntities(SolrQuery query) {
    // Each document's stored type name, such as FILE, goes through EntityType.valueOf to pick the
    // class. The cast to T is unchecked, so a wrong subtype surfaces only where the caller uses
    // the element.
    return readAll(query, (SolrDocument doc) -> (T) read(doc, entityClasses.get(
        EntityType.valueOf((String) doc.getFirstValue(SchemaField.TYPE.getFieldName())))));
  }
}
