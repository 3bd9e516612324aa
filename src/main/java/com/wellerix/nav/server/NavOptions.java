package com.wellerix.nav.server;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * The service's options, read from a properties file. Every option has a default.
 */
public class NavOptions {
  private final Properties properties;
  private final S3Options s3Options;
  private final DevOptions devOptions;

  public NavOptions(Properties properties) {
    this.properties = properties;
    this.s3Options = new S3Options(properties);
    this.devOptions = new DevOptions(properties);
  }

  public static NavOptions load(Path file) throws IOException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file)) {
      properties.load(reader);
    }
    return new NavOptions(properties);
  }

  public S3Options getS3Options() {
    return s3Options;
  }

  public DevOptions getDevOptions() {
    return devOptions;
  }

  /**
   * Names this service's queues apart from those of other services on the same account.
   */
  public String getInstanceId() {
    return get(properties, "nav.instance.id", "nav1-");
  }

  /**
   * Holds the catalog and the extractor state.
   */
  public Path getDataDir() {
    return Paths.get(get(properties, "nav.data.dir", "data"));
  }

  public long getExtractionIntervalSeconds() {
    return Long.parseLong(get(properties, "nav.extraction.interval.seconds", "60"));
  }

  /**
   * Entities whose original name this regular expression matches whole stay out of the catalog.
   */
  public String getExcludeFilter() {
    return get(properties, "nav.filters.exclude", "");
  }

  /**
   * Services whose extraction is paused, comma separated, such as S3.
   */
  public List<String> getPausedServices() {
    return Splitter.on(',').trimResults().omitEmptyStrings()
        .splitToList(get(properties, "nav.extractors.paused", ""));
  }

  static String get(Properties properties, String key, String defaultValue) {
    String value = properties.getProperty(key);
    return Strings.isNullOrEmpty(value) ? defaultValue : value.trim();
  }
}
