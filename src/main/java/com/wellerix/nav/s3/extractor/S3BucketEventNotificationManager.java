package com.wellerix.nav.s3.extractor;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.GetBucketNotificationConfigurationRequest;
import com.amazonaws.services.s3.model.NotificationConfiguration;
import com.amazonaws.services.s3.model.QueueConfiguration;
import com.amazonaws.services.s3.model.S3Event;
import com.amazonaws.services.s3.model.S3KeyFilter;
import com.amazonaws.services.s3.model.SetBucketNotificationConfigurationRequest;
import com.wellerix.nav.s3.ApiLimitReachedException;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up event generation on an S3 Bucket.
 */
class S3BucketEventNotificationManager {
  private static final Logger LOG = LoggerFactory.getLogger(S3BucketEventNotificationManager.class);

  /**
   * Name given to the configuration this class writes to each bucket.
   */
  private static final String NAV_BUCKET_NOTIFICATION_ID = "nav-send-metadata-on-change";

  private final S3ExtractorContext context;
  private final Bucket bucket;
  private final String queueArn;
  private final NavS3ApiClient s3ApiClient;

  S3BucketEventNotificationManager(Bucket bucket,
      S3ExtractorContext context, String queueArn, NavS3ApiClient s3ApiClient) {
    this.bucket = bucket;
    this.context = context;
    this.queueArn = queueArn;
    this.s3ApiClient = s3ApiClient;
  }

  /**
   * The main method to be invoked for configuring event notification for the bucket.
   *
   * Unless overwriting is enabled, the configuration is only set when the bucket
   * has no existing event notification. Any failure is logged and rethrown.
   *
   * @throws com.wellerix.nav.s3.ApiLimitReachedException if allowed api call limit is reached.
   */
  public void setup() {
    try {
      // Overwrite mode skips reading the current configuration, so it uses one counted call
      // instead of two.
      if (context.getOptions().getS3Options().isEventNotificationOverwriteEnabled()) {
        // Overwriting the existing configured event notification
        setBucketNotificationConfiguration();
      } else {
        // The map is empty if the bucket has no notification configuration
        Map<String, NotificationConfiguration> configurationMap =
            s3ApiClient.getBucketNotificationConfiguration(
                new GetBucketNotificationConfigurationRequest(bucket.getName()))
                .getConfigurations();
        // Only set if there are no existing configuration.
        if (configurationMap.isEmpty()) {
          setBucketNotificationConfiguration();
        } else {
          // An existing configuration is left untouched, so this bucket sends no events to this
          // queue.
          LOG.warn("Skipped configure event notification due to existing event "
              + "notification for S3 bucket " + bucket.getName() + ". Please verify "
              + "multiple Navigators are not extracting the same AWS account.");
        }
      }
    } catch (ApiLimitReachedException e) {
      // Logged on its own and rethrown as is, so callers can stop when the limit is hit.
      LOG.error("Api limit reached.", e);
      Throwables.propagate(e);
    } catch (Exception e) {
      // Propagate rethrows runtime exceptions unchanged and wraps checked ones, so setup never
      // fails silently.
      LOG.error("Configure event notification for bucket {} failed.", bucket.getName(), e);
      Throwables.propagate(e);
    }
  }

  private void setBucketNotificationConfiguration() {
    // The request carries a single queue configuration. It is sent for every bucket in overwrite
    // mode, and otherwise only when the bucket has none.
    s3ApiClient.setBucketNotificationConfiguration(
        new SetBucketNotificationConfigurationRequest(bucket.getName(),
            new BucketNotificationConfiguration(NAV_BUCKET_NOTIFICATION_ID,
              new QueueConfiguration(queueArn, getS3EventTypes()))));
  }

  /**
   * Creates an S3KeyFilter from lists of prefix and suffix rules.
   *
   * Each FilterRule in an S3KeyFilter carries with it a FilterRuleName, an
   * indication of the filter's type: 'Prefix' or 'Suffix'.
   */
  private S3KeyFilter getS3KeyFilter() {
    S3KeyFilter filter = new S3KeyFilter();
    // Support multiple prefixes
    List<String> prefixRules = Lists.newArrayList();
    for (String rule: prefixRules) {
      filter.addFilterRule(S3KeyFilter.FilterRuleName.Prefix.newRule(rule));
    }
    // Support multiple suffices
    List<String> suffixRules = Lists.newArrayList();
    for (String rule: suffixRules) {
      filter.addFilterRule(S3KeyFilter.FilterRuleName.Suffix.newRule(rule));
    }
    return filter;
  }

  private EnumSet<S3Event> getS3EventTypes() {
    // Covers every created and removed variant, so both uploads and deletes reach the queue.
    return EnumSet.of(
        S3Event.ObjectCreated,
        S3Event.ObjectRemoved);
  }
}
