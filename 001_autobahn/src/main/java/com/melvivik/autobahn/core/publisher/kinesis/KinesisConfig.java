/*
 * Holds the process-wide Kinesis publishing settings in static fields: the Admin service endpoint,
 * the credentials provider and the current stream list. Setup code sets the URL, either through
 * buildEnvironment or through its setter, and sets the credentials provider before the scheduler's
 * first poll reads both. The scheduler then writes the polled stream list back here for other code
 * to read.
 */
package com.melvivik.autobahn.core.publisher.kinesis;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.impl.AutobahnAWSCredentialsProvider;

import java.util.ArrayList;
import java.util.List;

public class KinesisConfig {

  public static List<Stream> getKinesisStreamList() {
    return kinesisStreamList;
  }

  public static void setKinesisStreamList(List<Stream> kinesisStreamList) {
    KinesisConfig.kinesisStreamList = kinesisStreamList;
  }

  public static String getAdminServiceUrl() {
    return adminServiceUrl;
  }

  public static void setAdminServiceUrl(String adminServiceUrl) {
    KinesisConfig.adminServiceUrl = adminServiceUrl;
  }

  public static AutobahnAWSCredentialsProvider getAutobahnAWSCredentialsProvider() {
    return autobahnAWSCredentialsProvider;
  }

  public static void setAutobahnAWSCredentialsProvider(AutobahnAWSCredentialsProvider autobahnAWSCredentialsProvider) {
    KinesisConfig.autobahnAWSCredentialsProvider = autobahnAWSCredentialsProvider;
  }

  private static final AutobahnLogger log = AutobahnLogger.getLogger(KinesisConfig.class);

  /**
   * Starts as an empty list, so readers get an empty list, not null, before the first successful
   * poll. After that, the setter stores the caller's list reference as it is.
   */
  private static List<Stream> kinesisStreamList = new ArrayList<>();

  /**
   * Stays null until set. The scheduler dereferences it on every poll.
   */
  private static AutobahnAWSCredentialsProvider autobahnAWSCredentialsProvider;

  private static String adminServiceUrl;

  /**
   * Selects the correct Admin service URL endpoint based on the environment passed in.
   * The "admin.url" system property, when set, takes precedence.
   *
   * @param environment The Environment enum value.
   * @throws IllegalArgumentException When an invalid or unsupported enum value is passed in, this exception is thrown.
   */
  @Deprecated
  public static void buildEnvironment(Environment environment) throws IllegalArgumentException {
    // The property is checked before the switch, so when it is set, any environment value is
    // accepted unchanged, including null.
    if (System.getProperty("admin.url") != null) {
      adminServiceUrl = System.getProperty("admin.url");
    } else {
      // With no admin.url property, a null environment makes this enum switch throw
      // NullPointerException.
      switch (environment) {
        case DEV:
          adminServiceUrl = "https://admin.dev.example/configuration/streams";
          break;
        case INT:
          adminServiceUrl = "https://admin-int.dev.example/configuration/streams";
          break;
        case STG:
          adminServiceUrl = "https://admin.stg.example/configuration/streams";
          break;
        case PRF:
          adminServiceUrl = "https://admin-prf.stg.example/configuration/streams";
          break;
        case PRD:
          adminServiceUrl = "https://admin.prd.example/configuration/streams";
          break;
        // Only reached for an Environment constant not listed above. The previous URL is left as
        // it was.
        default:
          throw new IllegalArgumentException("This should never happen; you have passed in an environment that Autobahn does not support.");
      }
    }
  }
}
