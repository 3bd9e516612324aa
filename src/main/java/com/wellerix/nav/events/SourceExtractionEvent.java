/*
 * Carries the extractor run id of each source whose extraction finished; EventService posts it on
 * the Guava EventBus to the registered subscribers.
 */
package com.wellerix.nav.events;

import com.wellerix.nav.core.model.Source;

import java.util.Map;

/**
 * Published when the extraction runs of sources have finished.
 */
public class SourceExtractionEvent {
  private final Map<Source, String> sourceToExtractorRunId;

  public SourceExtractionEvent(Map<Source, String> sourceToExtractorRunId) {
    this.sourceToExtractorRunId = sourceToExtractorRunId;
  }

  public Map<Source, String> getSourceToExtractorRunId() {
    return sourceToExtractorRunId;
  }
}
