/*
 * Periodically fetches the list of streams from the Admin service and keeps a working list in step
 * with it. Each poll sends a GET with the Pi token and parses the JSON array into Stream objects.
 * It adds new streams, removes ones no longer listed and creates a Kinesis client for any stream
 * without one. It waits 20 seconds before shutting down the removed streams and publishes the list
 * to KinesisConfig. KinesisConfig must already hold the URL and the credentials provider.
 */
package com.melvivik.autobahn.core.publisher.kinesis.scheduler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderNetworkException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.core.publisher.kinesis.KinesisConfig;
import com.melvivik.autobahn.core.publisher.kinesis.Stream;
import com.melvivik.pearsonlibv2.utils.ThreadUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class KinesisSchedulerBean {

    /**
     * Static, so one switch governs every instance. It is read on each scheduled tick, so a change
     * takes effect from the next tick.
     */
    private static boolean schedulerEnabled = true;
    private static final AutobahnLogger log = AutobahnLogger.getLogger(KinesisSchedulerBean.class);
    /**
     * After the first publish, KinesisConfig holds this same list object, so the in-place
     * additions, removals and sorting on later polls show through
     * KinesisConfig.getKinesisStreamList right away.
     */
    private List<Stream> kinesisStreamList = new ArrayList<>();

    /**
     * This scheduler polls the Autobahn Admin API. It creates KinesisAsync clients for the streams returned, then waits for a period of time before shutting down the streams that are no longer listed.
     *
     * @throws AutobahnIdentityProviderException    Exception thrown when unable to get the Pi Access Token
     */
    @Scheduled(cron = "0 0/5 * * * ?")
    public void loadData() throws AutobahnIdentityProviderException, UnsupportedEncodingException {
      // The cron fires at second zero of every fifth minute. When the flag is off, the tick is
      // skipped entirely.
      if(schedulerEnabled) {
        log.info("Polling for Kinesis Stream Information");
        fetchKinesisStreamInformation();
      } else {
        if (log.isTraceEnabled()) {
          log.trace("Not polling for Kinesis Stream Information; functionality intentionally disabled.");
        }
      }
    }

    /**
     * Synchronized, so overlapping calls on one instance run one at a time. The 20-second sleep
     * below holds this lock.
     */
    private synchronized void fetchKinesisStreamInformation() throws AutobahnIdentityProviderException, UnsupportedEncodingException {
        HttpGet httpRequest = new HttpGet(KinesisConfig.getAdminServiceUrl());

        // Requires the credentials provider to be set and its identity provider to be a
        // PiAutobahnIdentityProvider. Otherwise the cast throws ClassCastException.
        PiAutobahnIdentityProvider piAutobahnIdentityProvider = (PiAutobahnIdentityProvider) KinesisConfig.getAutobahnAWSCredentialsProvider().getIdProvider();
        httpRequest.addHeader("X-Authorization", piAutobahnIdentityProvider.getPiToken());

        // A new client is built for each poll and closed by try-with-resources, even when an
        // exception is thrown.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity responseEntity = httpResponse.getEntity();
            // The body is read before the status check, so both the success path and the error
            // path can use it. It is decoded with the platform default charset.
            String responseBody = IOUtils.toString(responseEntity.getContent(), Charset.defaultCharset());
            log.trace("Kinesis Stream List: " + responseBody);
            if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                //This definition helps Gson instantiate the items in the list as Streams and not LinkedTreeMaps
                final Type listType = new TypeToken<ArrayList<Stream>>() {
                }.getType();
                // First load, or every poll that follows an empty result: the parsed list replaces
                // the working list wholesale.
                if (kinesisStreamList.isEmpty()) {
                    kinesisStreamList = new Gson().fromJson(responseBody, listType);
                    setAmazonKinesisClient();
                } else {
                  List<Stream> latestStreamList = new Gson().fromJson(responseBody, listType);
                  // Diff by Stream.equals. For example, old [A,B] and new [B,C] give expired [A]
                  // and new [C]. After addAll and removeAll below, the list is [B,C].
                  List<Stream> expiredValues = kinesisStreamList.stream().filter(x -> !latestStreamList.contains(x)).collect(Collectors.toList());
                  List<Stream> newValues = latestStreamList.stream().filter(x -> !kinesisStreamList.contains(x)).collect(Collectors.toList());
                    if (!newValues.isEmpty()) {
                        kinesisStreamList.addAll(newValues);
                    }
                    if (!expiredValues.isEmpty()) {
                        kinesisStreamList.removeAll(expiredValues);
                    }
                    // Only streams that lack a client get one, so streams kept from the last poll
                    // reuse their existing clients.
                    setAmazonKinesisClient();
                    Collections.sort(kinesisStreamList);
                    log.trace("Sorted Kinesis Stream List: " + kinesisStreamList);

                    // Expired streams are already out of the shared list. This pause gives
                    // in-flight work on them 20 seconds before shutdown.
                    ThreadUtils.sleep(20000L);

                    for (Stream stream : expiredValues) {
                      log.debug("Preparing to shut down stream: " + stream.toString());
                      stream.shutdown();
                    }
                }
                KinesisConfig.setKinesisStreamList(kinesisStreamList);
            } else {
              // A non-200 response whose body parses as a JSON object returns quietly and leaves
              // the list unchanged. Any other body throws.
              try {
                new JSONObject(responseBody);
              } catch (JSONException ex) {
                throw new AutobahnIdentityProviderNetworkException("Could not get the stream information.",
                    KinesisConfig.getAdminServiceUrl(), ex);
              }
            }
        } catch (IOException ex) {
          // Connection and read failures surface as the same network exception, carrying the URL
          // that was used.
          throw new AutobahnIdentityProviderNetworkException("Could not get the stream information, please check Admin Service URL.",
              KinesisConfig.getAdminServiceUrl(), ex);
        }
    }

    private synchronized void setAmazonKinesisClient() {
        // An explicit iterator lets a failing stream be removed mid-loop without a
        // ConcurrentModificationException.
        Iterator<Stream> iterator = kinesisStreamList.iterator();
        while (iterator.hasNext()) {
            Stream stream = iterator.next();
            try {
                if (stream.getAmazonKinesisAsync() == null) {
                    log.debug("Creating Amazon Kinesis Async client for Stream:" + stream.getName());
                    stream.setAmazonKinesisAsync();
                }
            } catch (Exception e) {
              // Only IllegalArgumentException, read as a bad region, drops the stream. Other
              // failures leave the stream with a null client, so the next call retries it. Both
              // cases reach the generic error log.
              if(e instanceof IllegalArgumentException){
                String errorMessage =
                    String.format("Invalid Region name %s specified for stream %s. Removing the stream from the list of streams.",
                        stream.getRegion(), stream.getName());
                log.error(errorMessage);
                iterator.remove();
              }
                log.error("Exception throw when creating the AmazonKinesisClient client", e);
            }
        }
    }

  /**
   * Returns whether or not the scheduler functionality is enabled.
   * @return <tt>true</tt> if functionality is enabled, <tt>false</tt> if disabled.
   */
  public static boolean isSchedulerEnabled() {
    return schedulerEnabled;
  }

  /**
   * Allows for the enabling or disabling of the KinesisSchedulerBean functionality.
   * @param enabled <tt>true</tt> will enable the functionality; <tt>false</tt> will disable the functionality.
   */
  public static void setSchedulerEnabled(boolean enabled) {
    KinesisSchedulerBean.schedulerEnabled = enabled;
  }
}
