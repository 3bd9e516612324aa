/*
 * Bundles what an S3 extraction run needs into one object: options, source, run ID, ID sequence
 * generator, bucket ID cache, JSON mapper and entity filters. Every field is set once in the
 * constructor. The DAO is created here rather than passed in, so anyone holding the context shares
 * one instance through getDao.
 */
package com.wellerix.nav.s3;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.s3.extractor.S3BucketIdCache;
import com.wellerix.nav.server.NavOptions;
import com.s3_extractor.shaded.fasterxml.jackson.databind.ObjectMapper;

/**
 * Container for immutable objects needed for S3 extraction.
 */
public class S3ExtractorContext {
  private final Source source;
  private final NavOptions options;
  /**
   * The run identifier; S3ExtractorDao compares entities' stored run ID with a value like this to
   * find entities a run did not see.
   */
  private final String extractorRunId;
  private final S3ExtractorDao dao;
  private final SequenceGenerator sequenceGenerator;
  private final S3BucketIdCache bucketIdCache;
  private final ObjectMapper mapper;
  private final EntityFilters filters;

  /**
   * Parameter order differs from field order, with options before source.
   */
  public S3ExtractorContext(NavOptions options, Source source, String extractorRunId,
      SequenceGenerator sequenceGenerator, S3BucketIdCache bucketIdCache, ObjectMapper mapper,
      EntityFilters filters) {
    this.options = options;
    this.source = source;
    this.extractorRunId = extractorRunId;
    this.sequenceGenerator = sequenceGenerator;
    this.bucketIdCache = bucketIdCache;
    this.mapper = mapper;
    this.filters = filters;
    // S3ExtractorDao has no instance state, so one instance per context is enough.
    this.dao = new S3ExtractorDao();
  }

  public NavOptions getOptions() {
    return options;
  }

  public Source getSource() {
    return source;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  public S3ExtractorDao getDao() {
    return dao;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public S3BucketIdCache getBucketIdCache() {
    return bucketIdCache;
  }

  public ObjectMapper getMapper() {
    return mapper;
  }

  public EntityFilters getFilters() {
    return filters;
  }
}
