package com.wellerix.nav.persist.solr;

import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * One field of the catalog, to build filters on.
 */
public class QueryField {
  private final String name;

  public QueryField(SchemaField field) {
    this.name = field.getFieldName();
  }

  public Filter eq(Object value) {
    return new Filter(name + ":" + quote(value));
  }

  /**
   * Matches any of the values; an empty collection matches nothing.
   */
  public Filter in(Collection<?> values) {
    if (values.isEmpty()) {
      return new Filter("(*:* -*:*)");
    }
    return new Filter(name + ":("
        + values.stream().map(QueryField::quote).collect(Collectors.joining(" OR ")) + ")");
  }

  public Filter isTrue() {
    return eq(true);
  }

  /**
   * A range pattern, [a TO b] or {a TO b} with quoted or * bounds, is kept as it is: only
   * backslashes are escaped. In any other pattern every character but the wildcards * and ? is
   * escaped, so that a key's slashes and spaces match themselves.
   */
  public Filter like(String pattern) {
    if (pattern.startsWith("[") || pattern.startsWith("{")) {
      return new Filter(name + ":" + pattern.replace("\\", "\\\\"));
    }
    StringBuilder escaped = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      escaped.append(c == '*' || c == '?' ? String.valueOf(c)
          : ClientUtils.escapeQueryChars(String.valueOf(c)));
    }
    return new Filter(name + ":" + escaped);
  }

  private static String quote(Object value) {
    return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
