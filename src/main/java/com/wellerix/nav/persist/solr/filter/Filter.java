package com.wellerix.nav.persist.solr.filter;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * A query on the catalog in Solr query syntax, with the order its results come in.
 */
public class Filter {
  private final String queryString;
  private final List<SolrQuery.SortClause> orderBy = Lists.newArrayList();

  public Filter(String queryString) {
    this.queryString = queryString;
  }

  /**
   * Both must match. The order of this filter comes before the other's.
   */
  public Filter and(Filter other) {
    Filter filter = new Filter("(" + queryString + ") AND (" + other.queryString + ")");
    filter.orderBy.addAll(orderBy);
    filter.orderBy.addAll(other.orderBy);
    return filter;
  }

  public String getQueryString() {
    return queryString;
  }

  public void addOrderBy(SolrQuery.SortClause sortClause) {
    orderBy.add(sortClause);
  }

  public List<SolrQuery.SortClause> getOrderBy() {
    return orderBy;
  }
}
