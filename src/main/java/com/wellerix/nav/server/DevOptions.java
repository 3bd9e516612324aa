package com.wellerix.nav.server;

import java.util.Properties;

public class DevOptions {
  private final Properties properties;

  DevOptions(Properties properties) {
    this.properties = properties;
  }

  /**
   * Whether extraction logs its progress and timing at debug level.
   */
  public boolean doPerformanceProfiling() {
    return Boolean.parseBoolean(NavOptions.get(properties, "nav.dev.performance.profiling",
        "false"));
  }
}
