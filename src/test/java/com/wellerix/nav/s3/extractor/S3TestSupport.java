package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.server.NavOptions;
import com.s3_extractor.shaded.fasterxml.jackson.databind.DeserializationFeature;
import com.s3_extractor.shaded.fasterxml.jackson.databind.ObjectMapper;
import com.s3_extractor.shaded.fasterxml.jackson.datatype.joda.JodaModule;
import java.util.Properties;

/** Shared fixtures: a context without database, as S3ExtractorFactory configures it. */
final class S3TestSupport {
  static final Source SOURCE = new Source("src-identity", 1L, null, "S3", "S3", SourceType.S3);

  static ObjectMapper mapper() {
    return new ObjectMapper().registerModule(new JodaModule())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /** Bucket "b" has id 7 in the id cache, so the cache loader (database) is never called. */
  static S3ExtractorContext context(Properties props) {
    S3BucketIdCache cache = new S3BucketIdCache(null);
    cache.put("b", 7L);
    return new S3ExtractorContext(new NavOptions(props), SOURCE, "run-1", null, cache, mapper(),
        new EntityFilters(null));
  }
}
