package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.s3.model.S3Path;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * A factory for creating various types of relationships.
 */
class S3RelationsFactory {
  /**
   * Builds a parent child relation.
   * @param s3Object the relation's child object
   * @param s3BucketId the relation's parent s3 bucket id
   * @param context relevant to source id and type, extractor run id, and sequence generator
   * @param em the element manager to use for looking up parents
   * @return a parent child relation between s3Object and its parent, or an unlinked relation if the parent doesn't
   * exist
   */
  @VisibleForTesting
  static Relation createParentChildRelation(S3Object s3Object, Long s3BucketId, S3ExtractorContext context,
                                            ElementManager em) {
    // This is checked before a relation id is taken from the sequence generator, so a null bucket
    // id consumes no id.
    Preconditions.checkNotNull(s3BucketId, "S3bucket cannot be null when creating parent child relation");

    ParentChildRelation.Builder<?> parentChildBuilder = ParentChildRelation.builder()
        .id(context.getSequenceGenerator().getNextRelationId())
        .childId(s3Object.getId())
        .childType(s3Object.getType())
        .sourceType(context.getSource().getSourceType())
        .sourceId(context.getSource().getId())
        .extractorRunId(context.getExtractorRunId());


    String parentPath = S3Utils.getParentKey(s3Object.getFileSystemPath());
    // "/" means the object sits at the bucket root. Child and parent source types are only set on
    // the directory branch below.
    if ("/".equals(parentPath)) {
      parentChildBuilder
          // an object at the root of the bucket has the bucket as its parent
          .parentId(s3BucketId)
          .parentType(EntityType.S3BUCKET);
    } else {
      String parentIdentity = S3IdGenerator
          .generateObjectIdentity(context.getSource(), s3Object.getBucketName(), parentPath);
      // The parent is looked up by the identity generated from source, bucket and parent path.
      Optional<Entity> s3ObjectParent = em.findById(parentIdentity);

      if (s3ObjectParent.isPresent()) {
        parentChildBuilder.parentId(s3ObjectParent.get().getId());
      } else {
        // With no parent entity, the relation stores the parent's S3 path string in place of an id
        // and is flagged unlinked.
        parentChildBuilder
            .unlinkedParentId(new S3Path(s3Object.getBucketName(), parentPath).getS3PathString())
            .isUnlinked(true);
      }
      parentChildBuilder
          .parentType(EntityType.DIRECTORY)
          .childSourceType(SourceType.S3)
          .parentSourceType(SourceType.S3);
    }

    return parentChildBuilder.build();
  }

  /**
   * Builds an implicit parent-child relation.
   * @return a parent child relation between the directory and its parent
   */
  public static Relation createImplicitParentChildRelation(Long childId,
      Long parentId, String path, SequenceGenerator sequenceGenerator, Source s3Source, String extractorRunId) {

    // The parent type is derived from the parent key of the path. Only the parent id comes from
    // the caller.
    EntityType parentType = S3Utils.getEntityTypeFromPath(S3Utils.getParentKey(path));

    return ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .childId(childId)
        .childType(EntityType.DIRECTORY)
        .childSourceType(SourceType.S3)
        .sourceType(s3Source.getSourceType())
        .sourceId(s3Source.getId())
        .extractorRunId(extractorRunId)
        .parentId(parentId)
        .parentType(parentType)
        .parentSourceType(SourceType.S3)
        .build();
  }

}
