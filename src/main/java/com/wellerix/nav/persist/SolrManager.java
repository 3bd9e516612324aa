package com.wellerix.nav.persist;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.joda.time.Instant;

/**
 * Reads and writes the {@link Field} getters of beans as documents of one Solr core. Writes are
 * kept here until a commit sends them; close drops what was not committed.
 */
abstract class SolrManager implements AutoCloseable {
  private static final int PAGE_SIZE = 1000;
  private static final Map<Class<?>, List<Method>> GETTERS = Maps.newConcurrentMap();

  protected final SolrServer server;
  private final List<SolrInputDocument> pending = Lists.newArrayList();

  SolrManager(SolrServer server) {
    this.server = server;
  }

  /**
   * @param discardPending whether writes not yet committed are dropped
   */
  public void begin(boolean discardPending) {
    if (discardPending) {
      pending.clear();
    }
  }

  public void softCommit() {
    commit(false);
  }

  /**
   * Sends the pending writes and makes them visible to queries; a hard commit also makes them
   * durable in the index.
   */
  public void commit(boolean hard) {
    try {
      if (!pending.isEmpty()) {
        server.add(pending);
        pending.clear();
      }
      server.commit(true, true, !hard);
    } catch (SolrServerException | IOException e) {
      throw new IllegalStateException("Catalog commit failed.", e);
    }
  }

  @Override
  public void close() {
    pending.clear();
  }

  /**
   * A partial write sets only the non-null fields on the stored document (a Solr atomic
   * update); otherwise the document is replaced.
   */
  void write(Object bean, boolean partial) {
    SolrInputDocument doc = new SolrInputDocument();
    for (Method getter : getters(bean.getClass())) {
      Field field = getter.getAnnotation(Field.class);
      String name = field.value().getFieldName();
      Object value = invoke(getter, bean);
      boolean atomic = partial && field.value() != SchemaField.IDENTITY;
      if (value instanceof Map) {
        for (Map.Entry<?, ?> property : ((Map<?, ?>) value).entrySet()) {
          doc.setField(name + property.getKey(), atomic ? set(property.getValue()) : property.getValue());
        }
      } else if (value != null) {
        value = "date".equals(field.type()) ? ((Instant) value).toDate()
            : value instanceof Enum ? ((Enum<?>) value).name() : value;
        doc.setField(name, atomic ? set(value) : value);
      }
    }
    pending.add(doc);
  }

  /**
   * Every match of the query, read a page at a time in order of the sort clauses already set,
   * then of the unique key.
   */
  <T> List<T> readAll(SolrQuery query, Function<SolrDocument, T> reader) {
    query.setRows(PAGE_SIZE);
    query.addSort(SchemaField.IDENTITY.getFieldName(), SolrQuery.ORDER.asc);
    List<T> result = Lists.newArrayList();
    String cursorMark = CursorMarkParams.CURSOR_MARK_START;
    while (true) {
      query.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
      QueryResponse response = query(query);
      for (SolrDocument doc : response.getResults()) {
        result.add(reader.apply(doc));
      }
      if (cursorMark.equals(response.getNextCursorMark())) {
        return result;
      }
      cursorMark = response.getNextCursorMark();
    }
  }

  QueryResponse query(SolrQuery query) {
    try {
      return server.query(query, SolrRequest.METHOD.POST);
    } catch (SolrServerException e) {
      throw new IllegalStateException("Catalog query failed: " + query.getQuery(), e);
    }
  }

  /**
   * Builds a bean of the class from the document's fields, through the setter that matches each
   * {@link Field} getter. Getters without a setter are derived, not read.
   */
  static <T> T read(SolrDocument doc, Class<T> beanClass) {
    try {
      T bean = beanClass.getDeclaredConstructor().newInstance();
      for (Method getter : getters(beanClass)) {
        Method setter = setter(beanClass, getter);
        if (setter == null) {
          continue;
        }
        String name = getter.getAnnotation(Field.class).value().getFieldName();
        Class<?> type = setter.getParameterTypes()[0];
        Object value = doc.getFirstValue(name);
        if (Map.class.equals(type)) {
          Map<String, Object> properties = Maps.newHashMap();
          for (String fieldName : doc.getFieldNames()) {
            if (fieldName.startsWith(name)) {
              properties.put(fieldName.substring(name.length()), doc.getFirstValue(fieldName));
            }
          }
          value = properties.isEmpty() ? null : properties;
        } else if (value instanceof Date) {
          value = new Instant(value);
        } else if (value != null && type.isEnum()) {
          value = enumValue(type, (String) value);
        }
        if (value != null) {
          setter.invoke(bean, value);
        }
      }
      return bean;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot read " + beanClass.getName(), e);
    }
  }

  private static Map<String, Object> set(Object value) {
    return Collections.singletonMap("set", value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object enumValue(Class<?> type, String name) {
    return Enum.valueOf((Class<Enum>) type, name);
  }

  private static Object invoke(Method getter, Object bean) {
    try {
      return getter.invoke(bean);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot read " + getter, e);
    }
  }

  private static Method setter(Class<?> beanClass, Method getter) {
    String property = getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3);
    for (Method method : beanClass.getMethods()) {
      if (method.getName().equals("set" + property) && method.getParameterCount() == 1) {
        return method;
      }
    }
    return null;
  }

  private static List<Method> getters(Class<?> beanClass) {
    return GETTERS.computeIfAbsent(beanClass, c -> {
      List<Method> getters = Lists.newArrayList();
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
        for (Method method : k.getDeclaredMethods()) {
          if (method.isAnnotationPresent(Field.class)) {
            getters.add(method);
          }
        }
      }
      return getters;
    });
  }
}
