package com.wellerix.nav.core.annotations;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class kept in the catalog. Stored documents of the given entity types are
 * read back as this class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Searchable {
  String type();

  SourceType[] sourceTypes();

  EntityType[] entityTypes();

  String displayName();

  String description();
}
