package com.wellerix.nav.core.model;

/**
 * A source of entities, such as the AWS account of the S3 extractor. Every entity identity of
 * the source is hashed from the source identity.
 */
public class Source {
  private String identity;
  private Long id;
  private String extractorRunId;
  private String originalName;
  private String sourceUrl;
  private SourceType sourceType;

  private Source() {
  }

  /**
   * @param extractorRunId the source's last finished extractor run
   */
  public Source(String identity, Long id, String extractorRunId, String originalName,
      String sourceUrl, SourceType sourceType) {
    this.identity = identity;
    this.id = id;
    this.extractorRunId = extractorRunId;
    this.originalName = originalName;
    this.sourceUrl = sourceUrl;
    this.sourceType = sourceType;
  }

  public String getIdentity() {
    return identity;
  }

  public Long getId() {
    return id;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  public String getOriginalName() {
    return originalName;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }

  public SourceType getSourceType() {
    return sourceType;
  }
}
