/*
 * Builds Solr filter queries over S3 entities with SolrQueryBuilder and runs them through an
 * ElementManager that each public method receives as an argument. It looks up buckets and objects,
 * counts the children of a directory prefix and pages through parent paths by faceting. Deletion
 * works by difference: entities that are indexed but missing from S3, or that lack the current
 * extractor run ID, get a deleted flag and a timestamp and are persisted again. The class holds no
 * instance state.
 */
package com.wellerix.nav.s3;

import com.amazonaws.services.s3.model.Bucket;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.s3.model.S3Bucket;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access layer for S3 extractor
 */
public class S3ExtractorDao {
  private static final Logger LOG = LoggerFactory.getLogger(S3ExtractorDao.class);

  /**
   * Caller manages the lifecycle of the ElementManager.
   */
  public void markDeletedObjects(Iterable<S3Object> deletedObjects, ElementManager em) {
    // Each object takes its own Instant.now(), so delete times within one batch can differ
    // slightly, and each object is persisted separately.
    for (S3Object deletedObject : deletedObjects) {
      deletedObject.setDeleted(true);
      deletedObject.setDeleteTime(Instant.now().getMillis());
      em.persist(deletedObject, true);
    }
  }

  public void markDeletedObjects(Set<String> deletedObjects, ElementManager em) {
    // Resolves the identities to entities first, then marks them through the Iterable overload.
    markDeletedObjects(em.findByIds(deletedObjects), em);
  }

  /**
   * Marks as deleted, objects within "bucketNames" that don't have the extractorRunId.
   *
   * @param bucketNames    the buckets to process
   * @param extractionRunId the extractor run ID
   * @param em             the element manager
   */
  public void markDeletedObjects(Collection<String> bucketNames, String extractionRunId,
                                  ElementManager em) {
    // Matches only non-implicit, not-yet-deleted S3 entities in the named buckets whose run ID
    // differs from the given one. Example: for run "r2", an object stamped "r1" is marked, while
    // one stamped "r2" or already deleted is left as it is.
    Iterable<S3Object> deletedObjects = em.query(
        getDeletedS3ObjectsByBuckets(bucketNames, extractionRunId));
    markDeletedObjects(deletedObjects, em);
  }


  /**
   * Marks as deleted, buckets in deletedBuckets and objects in the buckets.
   *
   * @param deletedBuckets the buckets to mark as deleted
   * @param em             the element manager
   */
  public void markBucketsDeletedRecursively(Collection<S3Bucket> deletedBuckets,
                                            ElementManager em) {

    // A bucket's objects are marked before the bucket itself. The object query asks only for the
    // identity field and covers every key through the open range [* TO *].
    for (S3Bucket deletedBucket : deletedBuckets) {
      String bucketName = deletedBucket.getOriginalName();
      markDeletedObjects((Iterable<S3Object>) fetchObjectIds(bucketName, em), em);
      deletedBucket.setDeleted(true);
      deletedBucket.setDeleteTime(Instant.now().getMillis());
      em.persist(deletedBucket, true);
    }
  }

  /**
   * Fetches the buckets that have been deleted from S3 but still exist in Solr
   *
   * @param bucketsInS3   buckets we found in S3
   * @param source        the source
   * @param em            the element manager
   * @return buckets no longer in S3
   */
  public Set<S3Bucket> fetchDeletedBuckets(Collection<Bucket> bucketsInS3, Source source,
                                                ElementManager em) {
    // Starts from the identities of all non-deleted indexed buckets and removes each bucket S3
    // still lists. Example: the index holds A, B and C and S3 lists A and C, so only B is
    // returned. An empty S3 listing returns every indexed bucket.
    Set<String> bucketsInSolr = fetchBucketIds(em);

    for (Bucket bucket : bucketsInS3) {
      // Removal matches only when the indexed identity was built from the same source and name.
      String bucketId = S3IdGenerator.generateBucketIdentity(source, bucket.getName());
      bucketsInSolr.remove(bucketId);
    }

    return em.findByIds(bucketsInSolr);
  }

  /**
   * The returned HashSet is mutable because fetchDeletedBuckets removes entries from it.
   */
  private Set<String> fetchBucketIds(ElementManager em) {
    Set<String> buckets = Sets.newHashSet();
    Collection<S3Bucket> s3Buckets = em.query(
        getS3BucketsQuery(), ImmutableList.of("identity"));

    for (S3Bucket s3Bucket : s3Buckets) {
      buckets.add(s3Bucket.getIdentity());
    }
    return buckets;
  }

  private Iterable<? extends Entity> fetchObjectIds(String bucketName, ElementManager em) {
    return em.query(getNonDeletedS3ObjectsInBucketRangeQuery(bucketName, null, null, true),
        ImmutableList.of("identity"));
  }

  /**
   * A null or empty bound leaves that side of the range open. Example: min "a/", max "m/" and
   * non-inclusive give {"a/" TO "m/"}, which excludes paths equal to either bound.
   */
  public Set<String> fetchObjectIds(String bucketName, String minKeyRange,
      String maxKeyRange, ElementManager em, boolean isInclusive) {
    Set<String> ids = Sets.newHashSet();
    Collection<S3Object> s3Objects = em.query(
        getNonDeletedS3ObjectsInBucketRangeQuery(bucketName, minKeyRange, maxKeyRange,
            isInclusive), ImmutableList.of("identity"));

    for (S3Object s3Object : s3Objects) {
      ids.add(s3Object.getIdentity());
    }
    return ids;
  }

  /**
   * The cast means an identity belonging to a non-bucket entity throws ClassCastException instead
   * of returning absent.
   */
  public Optional<S3Bucket> fetchBucketByIdentity(String identity, ElementManager em) {
    Optional<Entity> result = em.findById(identity);
    if (result.isPresent()) {
      return Optional.of((S3Bucket) result.get());
    } else {
      return Optional.absent();
    }
  }

  public Optional<S3Bucket> fetchBucketByLongId(Long id, ElementManager em) {
    Optional<Entity> result = em.findByLongId(id);
    if (result.isPresent()) {
      return Optional.of((S3Bucket) result.get());
    } else {
      return Optional.absent();
    }
  }

  /**
   * The not-deleted filter is off, so a deleted bucket still matches. When several buckets match,
   * the first in iteration order wins.
   */
  public Optional<Long> fetchBucketLongId(String bucketName, ElementManager em) {
    Collection<S3Bucket> buckets = em.query(
        getS3BucketByNameQuery(bucketName, false),
        ImmutableList.of("id"));

    if (buckets.isEmpty()) {
      return Optional.absent();
    }

    return Optional.of(buckets.iterator().next().getId());
  }

  /**
   * An identity belonging to a non-object entity throws ClassCastException.
   */
  public Optional<S3Object> fetchObjectByIdentity(String identity, ElementManager em) {
    Optional<Entity> result = em.findById(identity);
    if (result.isPresent()) {
      return Optional.of((S3Object) result.get());
    } else {
      return Optional.absent();
    }
  }

  public Set<S3Object> fetchObjectsByIdentities(Collection<String> identities, ElementManager em) {
    return em.findByIds(identities);
  }

  public long fetchNumberOfActiveS3ChildrenByPrefix(String key, String bucketName,
      Source source, ElementManager em) {
    // A key without a trailing slash fails with IllegalArgumentException before any query runs.
    Preconditions.checkArgument(key.endsWith("/"), "Prefix must be a directory.");

    // Example: key "logs/" counts an entity whose element path is "logs/a.txt", but not the entity
    // with the identity of "logs/" itself.
    return em.queryForCount(getActiveS3ObjectsByPrefix(key, bucketName, source));
  }

  public Iterable<? extends Entity> fetchDeletedDirectories(String extractorRunId,
      Collection<String> skipBuckets, ElementManager em) {
    return em.query(getDeletedDirectoriesQuery(extractorRunId, skipBuckets));
  }

  /**
   * Use facets to return all parents (paths) by extractorRunId.
   */
  public Collection<String> fetchParentIdentitiesByExtractorRunId(Source source, 
      boolean isDeleted, Collection<String> skipBuckets, String extractorRunId,
      int offset, int batchSize, ElementManager em) throws SolrServerException {
    // No documents are returned. Each distinct parent path among the matching non-bucket S3
    // entities becomes a facet value. Offset 200 with batchSize 100 yields the 201st through 300th
    // paths.
    SolrServer server = em.getSolrServer();

    SolrQuery solrQuery = new SolrQuery(getS3ObjectsByExtractorRunIdQuery(
        extractorRunId, isDeleted, skipBuckets));
    solrQuery.addFacetField(SchemaField.PARENT_PATH.getFieldName());
    solrQuery.setRequestHandler("/public");
    // Drops paths that no matching entity points to.
    solrQuery.setFacetMinCount(1);
    solrQuery.setFacetLimit(batchSize);
    solrQuery.setRows(0);

    // Get the next set of facet results
    solrQuery.set("facet.offset", offset);

    QueryResponse response = server.query(solrQuery, SolrRequest.METHOD.POST);
    List<String> result = Lists.newArrayList();

    for (FacetField.Count element :
        response.getFacetField(SchemaField.PARENT_PATH.getFieldName()).getValues()) {
      // Each facet value is a path, which is turned into an identity for the given source.
      result.add(
          S3IdGenerator.generateS3IdentityFromPath(source, element.getName()));
    }
    return result;
  }

  public Iterable<? extends Entity> fetchS3ObjectsByIdentities(Collection<String> identities,
      ElementManager em) {
    // Bucket entities are excluded, so a bucket identity in the list yields nothing.
    return em.query(getS3ObjectsByIdentitiesQuery(identities));
  }

  private Filter getDeletedS3ObjectsByBuckets(Collection<String> bucketNames,
                                              String extractorRunId) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    return q
          .bucketName.in(bucketNames)
          .and(q.sourceType.eq(SourceType.S3))
          .and(q.implicit.eq(false))
          .and(getNotDeletedFilter())
          .and(FilterUtils.not(q.extractorRunId.eq(extractorRunId)));
  }

  private Filter getActiveS3ObjectsByPrefix(String key, String bucketName, Source source) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // The trailing "*" makes the path a prefix match, and the negated identity clause drops the
    // prefix's own entity so that only its children count.
    return q
        .sourceType.eq(SourceType.S3)
        .and(q.implicit.eq(false))
        .and(getNotDeletedFilter())
        .and(q.elementPath.like(key + "*"))
        .and(q.bucketName.eq(bucketName))
        .and(FilterUtils.not(q.identity.eq(
            S3IdGenerator.generateObjectIdentity(source, bucketName, key))));
  }

  /**
   * Adds a descending depth sort to the given filter and returns the same instance, so deeper
   * entities come first.
   */
  private Filter orderByDepth(Filter filter) {
    filter.addOrderBy(SolrQuery.SortClause.desc(SchemaField.DEPTH.getFieldName()));
    return filter;
  }

  private Filter getS3ObjectsByIdentitiesQuery(Collection<String> identities) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // Exclude buckets.
    return q
        .identity.in(identities)
        .and(FilterUtils.not(q.type.eq(EntityType.S3BUCKET)));
  }

  /**
   * Returns a string because the facet query wraps it in a SolrQuery. isDeleted chooses between
   * deleted equal to true and the shared not-deleted filter.
   */
  private String getS3ObjectsByExtractorRunIdQuery(String extractorRunId, boolean isDeleted,
      Collection<String> skipBuckets) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q
        .sourceType.eq(SourceType.S3)
        .and(FilterUtils.not(q.type.eq(EntityType.S3BUCKET)))
        .and(q.extractorRunId.eq(extractorRunId))
        .and(isDeleted ? q.deleted.eq(true) : getNotDeletedFilter());

    // The exclusion is added only when there are buckets to skip; a null collection throws
    // NullPointerException here.
    if (!skipBuckets.isEmpty()) {
      filter = filter
          .and(FilterUtils.not(q.bucketName.in(skipBuckets)));
    }

    return filter.getQueryString();
  }

  private Filter getDeletedDirectoriesQuery(String extractorRunId, Collection<String> skipBuckets) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q
        .sourceType.eq(SourceType.S3)
        .and(q.type.eq(EntityType.DIRECTORY))
        .and(q.deleted.eq(true))
        .and(q.extractorRunId.eq(extractorRunId));
    if (!skipBuckets.isEmpty()) {
      filter = filter.and(FilterUtils.not(q.bucketName.in(skipBuckets)));
    }
    return filter;
  }

  /**
   * Null or empty bounds become "*". For example, both null with isInclusive true gives [* TO *],
   * which matches every path.
   */
  private String getNonDeletedS3ObjectsInBucketRangeQuery(String bucketName,
      String minKeyRange, String maxKeyRange, boolean isInclusive) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter s3ObjectsInBucketQuery = q
        .sourceType.eq(SourceType.S3)
        .and(q.bucketName.eq(bucketName));

    if (Strings.isNullOrEmpty(minKeyRange)) {
      minKeyRange = "*";
    }

    if (Strings.isNullOrEmpty(maxKeyRange)) {
      maxKeyRange = "*";
    }
    s3ObjectsInBucketQuery = s3ObjectsInBucketQuery
        .and(getKeyRangeFilter(minKeyRange, maxKeyRange, isInclusive))
        .and(getNotDeletedFilter())
        .and(getNotImplicitFolderFilter());

    return s3ObjectsInBucketQuery.getQueryString();
  }

  private String getS3BucketsQuery() {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter s3BucketsQuery = q
        .sourceType.eq(SourceType.S3)
        .and(q.type.eq(EntityType.S3BUCKET))
        .and(getNotDeletedFilter());
    return s3BucketsQuery.getQueryString();
  }

  /**
   * fetchBucketLongId passes false, which keeps deleted buckets in the result.
   */
  private String getS3BucketByNameQuery(String bucketName,
                                              boolean applyNonDeleteFilter) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter s3BucketByNameQuery = q
        .sourceType.eq(SourceType.S3)
        .and(q.type.eq(EntityType.S3BUCKET))
        .and(q.originalName.eq(bucketName));

    if (applyNonDeleteFilter) {
      s3BucketByNameQuery = s3BucketByNameQuery.and(getNotDeletedFilter());
    }
    return s3BucketByNameQuery.getQueryString();
  }

  private Filter getNotDeletedFilter() {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    return FilterUtils.not(q.deleted.isTrue());
  }

  /**
   * Used only by the key range query; other queries test implicit.eq(false) directly.
   */
  private Filter getNotImplicitFolderFilter() {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    return FilterUtils.not(q.implicit.isTrue());
  }

  private Filter getKeyRangeFilter(String minKeyRange, String maxKeyRange,
      boolean isInclusive) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    return q.elementPath.like(getMinMaxKeyRangeQuery(minKeyRange, maxKeyRange, isInclusive));
  }

  /**
   * Square brackets include the bounds and curly braces exclude them. Example: "a/" and "*"
   * inclusive give ["a/" TO *].
   */
  private String getMinMaxKeyRangeQuery(String minKeyRange, String maxKeyRange,
      boolean isInclusive) {
    // "*" stays unquoted, because a quoted asterisk would be a literal rather than an open bound.
    if (!"*".equals(minKeyRange)){
      minKeyRange = wrapQuotes(minKeyRange);
    }

    if (!"*".equals(maxKeyRange)) {
      maxKeyRange = wrapQuotes(maxKeyRange);
    }
    return isInclusive ? "[" + minKeyRange + " TO " + maxKeyRange + "]" :
        "{" + minKeyRange + " TO " + maxKeyRange + "}";
  }

  private String wrapQuotes(String val) {
    return "\"" + val + "\"";
  }
}
