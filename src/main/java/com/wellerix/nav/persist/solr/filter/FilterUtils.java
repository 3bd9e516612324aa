package com.wellerix.nav.persist.solr.filter;

public class FilterUtils {

  /**
   * Matches every document the filter does not. The match-all clause keeps the negation valid
   * where it is nested in other clauses.
   */
  public static Filter not(Filter filter) {
    return new Filter("*:* -(" + filter.getQueryString() + ")");
  }
}
