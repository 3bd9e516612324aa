package com.wellerix.nav.persist;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.solr.client.solrj.SolrServer;

/**
 * Creates element managers on the entities core of the catalog.
 */
public class ElementManagerFactory {
  private final SolrServer server;
  private final Map<EntityType, Class<? extends Entity>> entityClasses = Maps.newEnumMap(
      EntityType.class);

  /**
   * @param entityClasses the {@link Searchable} classes that stored entities are read back as
   */
  @SafeVarargs
  public ElementManagerFactory(SolrServer server, Class<? extends Entity>... entityClasses) {
    this.server = server;
    for (Class<? extends Entity> entityClass : entityClasses) {
      for (EntityType type : entityClass.getAnnotation(Searchable.class).entityTypes()) {
        this.entityClasses.put(type, entityClass);
      }
    }
  }

  public ElementManager createElementManager() {
    return new ElementManager(server, entityClasses);
  }
}
