package com.wellerix.nav.extract;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Knows which services' extraction is enabled and which is paused.
 */
public class ExtractorManager {
  private final Map<String, Boolean> serviceEnabled = Maps.newConcurrentMap();

  public ExtractorManager(Collection<String> pausedServices) {
    for (String service : pausedServices) {
      serviceEnabled.put(service, false);
    }
  }

  /**
   * Whether the service's extraction is enabled; an unknown service is added, enabled.
   */
  public boolean isExtractorEnabledOrAddServiceToMap(String service) {
    return serviceEnabled.computeIfAbsent(service, s -> true);
  }
}
