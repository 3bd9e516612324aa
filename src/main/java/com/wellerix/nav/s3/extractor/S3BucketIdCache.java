package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.s3.S3ExtractorDao;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains a cache of bucket names to bucket Ids which is stored in NavDB. Whenever a bucket
 * data is requested, it either fetches from cache or loads it from the database.
 */
@Component
public class S3BucketIdCache {
  private final LoadingCache<String, Optional<Long>> idCache;
  private final ElementManagerFactory emf;
  private final S3ExtractorDao dao;

  /**
   * Creates a {@link S3BucketIdCache} instance and initializes the id cache.
   *
   * @param emf {@link ElementManagerFactory} to provide connection to database
   */
  @Autowired
  public S3BucketIdCache(ElementManagerFactory emf) {
    this.emf = emf;
    this.dao = new S3ExtractorDao();
    // At most 1000 names are held. An evicted name is reloaded from the database on its next get.
    this.idCache = CacheBuilder.newBuilder()
        .maximumSize(1000)
        .build(createCacheLoader());
  }

  /**
   * Fetches id for given bucket name.
   *
   * @param bucketName bucket's name
   * @return id of the bucket
   */
  public Optional<Long> get(String bucketName) {
    try {
      // Absent results are cached too, so a bucket missing from the database stays absent until
      // put replaces it or it is evicted. Loader exceptions are rethrown unchecked.
      return idCache.get(bucketName);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Puts a bucket name to id mapping into cache. The old mapping will be replaced.
   *
   * @param bucketName bucket's name
   * @param id id of the bucket
   */
  public void put(String bucketName, Long id) {
    idCache.put(bucketName, Optional.of(id));
  }

  private CacheLoader<String, Optional<Long>> createCacheLoader() {
    return new CacheLoader<String, Optional<Long>>() {
      @Override
      public Optional<Long> load(String bucketName) throws Exception {
        // Fetch from db directly
        try (ElementManager em = emf.createElementManager()) {
          return dao.fetchBucketLongId(bucketName, em);
        }
      }
    };
  }

}
