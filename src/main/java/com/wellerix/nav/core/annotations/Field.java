package com.wellerix.nav.core.annotations;

import com.wellerix.nav.search.SchemaField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose value is stored in the catalog under the given schema field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Field {
  SchemaField value();

  /**
   * "date" for an Instant, "size" for a byte count; empty for a plain value.
   */
  String type() default "";
}
