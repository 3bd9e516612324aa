package com.wellerix.nav.s3;

import com.amazonaws.regions.Regions;
import com.wellerix.nav.s3.extractor.NavS3ApiClient;
import com.google.common.base.Strings;

/**
 * A utility class for S3.
 */
public class AwsRegionUtils {

  /**
   * Uses the AWS SDK to get bucket region for a given bucket.
   * An empty location or "US" maps to us-east-1, "EU" maps to eu-west-1.
   */
  public static String getBucketRegionViaS3Api(String bucketName, NavS3ApiClient s3Client) {
    String region = s3Client.getBucketLocation(bucketName);
    // A null location is treated like an empty one, so every bucket gets a region name. Any other
    // value is returned unchanged as the region.
    if (Strings.isNullOrEmpty(region) || region.equals("US")) {
      return Regions.US_EAST_1.getName();
    } else if (region.equals("EU")) {
      return Regions.EU_WEST_1.getName();
    } else {
      return region;
    }
  }
}
