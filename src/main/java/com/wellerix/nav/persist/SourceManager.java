package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.utils.MD5IdGenerator;

/**
 * Keeps the global sources in the state store, so that a source keeps its identity and id
 * across restarts.
 */
public class SourceManager {
  private final ExtractorStateStore stateStore;
  private final SequenceGenerator sequenceGenerator;

  public SourceManager(ExtractorStateStore stateStore, SequenceGenerator sequenceGenerator) {
    this.stateStore = stateStore;
    this.sequenceGenerator = sequenceGenerator;
  }

  /**
   * Returns the stored source of this name, creating it the first time.
   *
   * @param clusterName the cluster the source belongs to; its identity is hashed from it and
   *                    the URL
   */
  public synchronized Source createIfAbsentGlobalSource(String name, String sourceUrl,
      SourceType sourceType, String clusterName) {
    Source source = stateStore.load(Source.class, getStateName(name));
    if (source == null) {
      source = new Source(MD5IdGenerator.generateIdentity(sourceUrl, clusterName),
          sequenceGenerator.getNextElementId(), null, name, sourceUrl, sourceType);
      stateStore.save(source, getStateName(name));
    }
    return source;
  }

  /**
   * Stores the run as the source's last finished extraction.
   */
  public synchronized void updateGlobalSourceExtractorIteration(Source source,
      String extractorRunId) {
    stateStore.save(new Source(source.getIdentity(), source.getId(), extractorRunId,
        source.getOriginalName(), source.getSourceUrl(), source.getSourceType()),
        getStateName(source.getOriginalName()));
  }

  private String getStateName(String name) {
    return "source-" + name;
  }
}
