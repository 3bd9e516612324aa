/*
 * Checks how ApiCounter enforces its limit, and how a bucket's reported location is mapped to an
 * AWS region.
 */
package com.wellerix.nav.s3.extractor;

import static org.junit.jupiter.api.Assertions.*;

import com.wellerix.nav.s3.ApiLimitReachedException;
import com.wellerix.nav.s3.AwsRegionUtils;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class AwsApiTest {

  @Test
  void apiCounterThrowsPastTheLimitAndKeepsCounting() {
    AtomicLong count = new AtomicLong();
    // With a limit of 2, the third increment throws, yet the count still rises to 3. A new counter
    // on the same AtomicLong throws at once and raises it to 4, so the count lives in the shared
    // AtomicLong, not in the counter.
    ApiCounter counter = new ApiCounter(count, 2);
    counter.incrementApiCount();
    counter.incrementApiCount();
    assertThrows(ApiLimitReachedException.class, counter::incrementApiCount);
    assertEquals(3, count.get());
    assertThrows(ApiLimitReachedException.class, new ApiCounter(count, 2)::incrementApiCount);
    assertEquals(4, count.get());
  }

  @Test
  void bucketLocationIsMappedToRegion() {
    // the fake answers the bucket name as its location
    NavS3ApiClient client = new NavS3ApiClient(null, null, null) {
      @Override
      public String getBucketLocation(String bucketName) {
        return bucketName;
      }
    };
    // Null, empty and US map to us-east-1, and EU maps to eu-west-1. Any other location passes
    // through unchanged.
    assertEquals("us-east-1", AwsRegionUtils.getBucketRegionViaS3Api(null, client));
    assertEquals("us-east-1", AwsRegionUtils.getBucketRegionViaS3Api("", client));
    assertEquals("us-east-1", AwsRegionUtils.getBucketRegionViaS3Api("US", client));
    assertEquals("eu-west-1", AwsRegionUtils.getBucketRegionViaS3Api("EU", client));
    assertEquals("ap-south-1", AwsRegionUtils.getBucketRegionViaS3Api("ap-south-1", client));
  }
}
