package com.wellerix.nav.persist;

import org.apache.solr.client.solrj.SolrServer;

/**
 * Creates relation managers on the relations core of the catalog.
 */
public class RelationManagerFactory {
  private final SolrServer server;

  public RelationManagerFactory(SolrServer server) {
    this.server = server;
  }

  public RelationManager createRelationManager() {
    return new RelationManager(server);
  }
}
