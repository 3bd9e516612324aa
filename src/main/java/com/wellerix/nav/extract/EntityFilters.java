package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.google.common.base.Strings;

import java.util.regex.Pattern;

/**
 * Keeps out of the catalog the entities whose original name the configured exclude pattern
 * matches whole.
 */
public class EntityFilters {
  private final Pattern exclude;

  /**
   * @param excludePattern a regular expression; null or empty lets every entity pass
   */
  public EntityFilters(String excludePattern) {
    this.exclude = Strings.isNullOrEmpty(excludePattern) ? null : Pattern.compile(excludePattern);
  }

  public boolean accept(Entity entity, Source source) {
    return exclude == null || !exclude.matcher(entity.getOriginalName()).matches();
  }
}
