/*
 * Entry point that gives a fresh EntitiesQuery for building entity filters.
 */
package com.wellerix.nav.persist.solr;

public class SolrQueryBuilder {

  public static EntitiesQuery fromEntities() {
    return new EntitiesQuery();
  }
}
