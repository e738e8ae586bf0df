/*
 * Polls an admin service every five minutes on a Timer thread for the list of Kinesis streams,
 * keeps a local list in step with each response, and publishes that list to CoreConfig. The
 * constructor schedules the task with no initial delay, so the first poll starts at once. Each run
 * goes through loadData, which checks the static enable flag before fetchKinesisStreamInformation
 * makes the HTTP call and merges the result. setAmazonKinesisClient then gives each listed stream
 * a client. Streams missing from a response are shut down only after a 20-second pause.
 */
package com.melvivik.autobahn.core.publisher.kinesis.scheduler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderNetworkException;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.core.publisher.kinesis.Stream;
import com.melvivik.pearsonlibv2.utils.ThreadUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class KinesisScheduler extends TimerTask {

	/**
	 * Static, so turning it off stops polling in every instance; the timer keeps firing, and each
	 * run only logs at trace level.
	 */
	private static boolean schedulerEnabled = true;

	private static final AutobahnLogger log = AutobahnLogger.getLogger(KinesisScheduler.class);
	
	/**
	 * Working set of streams, changed only by the two synchronized methods; this same list object
	 * is handed to CoreConfig after each successful poll.
	 */
	private List<Stream> kinesisStreamList = new ArrayList<Stream>();

	public KinesisScheduler() throws InitializationException {

		try {
			// 300000 ms is five minutes between runs.
			this.setupTimerTaskSchedule(300000);
		} catch (InitializationException e) {
			log.error("Unable to start Kinesis polling schedule:", e);
			// Rethrown so the caller cannot keep a scheduler whose timer never started.
			throw e;
		}
	}

	@Override
	public void run() {

		// Try to set a friendly name for the thread.
		try {
			// Renames the Timer's thread, which runs every execution of this task.
			Thread.currentThread().setName("admin-polling-thread");
		} catch (Exception e) {
			log.trace("Cannot set thread name for admin-polling-thread. Proceeding.", e);
		}

		try {

			// Every exception is caught and logged here, because an exception escaping run would
			// end the Timer thread and cancel all later polls.
			this.loadData();

		} catch (Exception e) {

			log.error("Error in polling for information from Kinesis:", e);
		}
	}

	public void loadData() throws AutobahnIdentityProviderException, UnsupportedEncodingException {

		if (schedulerEnabled) {

			log.info("Polling for Kinesis Stream Information at: " + new Date().getTime());

			fetchKinesisStreamInformation();

		} else {
			if (log.isTraceEnabled()) {
				log.trace("Not polling for Kinesis Stream Information; functionality intentionally disabled.");
			}
		}

	}

	private synchronized void fetchKinesisStreamInformation() throws AutobahnIdentityProviderException, UnsupportedEncodingException {

		HttpGet httpRequest = new HttpGet(CoreConfig.getConfig().getAdminServiceUrl());

		PiAutobahnIdentityProvider piAutobahnIdentityProvider = (PiAutobahnIdentityProvider) CoreConfig.getConfig().getAutobahnAWSCredentialsProvider().getIdProvider();
		// The identity provider is cast to PiAutobahnIdentityProvider; any other provider type
		// raises ClassCastException, which run catches and logs.
		httpRequest.addHeader("X-Authorization", piAutobahnIdentityProvider.getPiToken());

		log.debug("Calling out to admin service at URL: " + httpRequest.getURI());

		// The client is closed on exit, and an IOException from connecting or reading becomes
		// AutobahnIdentityProviderNetworkException.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity responseEntity = httpResponse.getEntity();

			// The body is read before the status check so it can be logged, and parsed if the
			// status is not 200.
			String responseBody = IOUtils.toString(responseEntity.getContent(), Charset.defaultCharset());

			log.trace("Kinesis Stream List: " + responseBody);

			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

				final Type listType = new TypeToken<ArrayList<Stream>>() {
				}.getType();

				// On the first successful poll the list is filled directly; entries with a null
				// name are skipped in this branch only.
				if (this.kinesisStreamList.isEmpty()) {

					List<Stream> potentialStreams = new Gson().fromJson(responseBody, listType);

					for (Stream s : potentialStreams) {

						if (s.getName() != null) {

							this.kinesisStreamList.add(s);
						}
					}

					this.setAmazonKinesisClient();

				} else {

					List<Stream> latestStreamList = new Gson().fromJson(responseBody, listType);

					// The diff relies on Stream.equals through contains: if the list holds [A,B]
					// and the response has [B,C], expired is [A], new is [C], and the list becomes
					// [B,C].
					List<Stream> expiredValues = this.kinesisStreamList.stream().filter(x -> !latestStreamList.contains(x)).collect(Collectors.toList());
					List<Stream> newValues = latestStreamList.stream().filter(x -> !this.kinesisStreamList.contains(x)).collect(Collectors.toList());

					// Now that we have an updated list of streams, create new
					// instances of the Amazon Kinesis Client for them, and
					// deactivate any that have expired.

					if (!newValues.isEmpty()) {

						this.kinesisStreamList.addAll(newValues);
					}

					if (!expiredValues.isEmpty()) {

						this.kinesisStreamList.removeAll(expiredValues);
					}

					// Creates clients for newly added streams; streams that already have a client
					// keep it, because only null clients are created.
					this.setAmazonKinesisClient();
					
					// The sort relies on Stream being Comparable.
					Collections.sort(kinesisStreamList);
					
					log.trace("Sorted Kinesis Stream List: " + this.kinesisStreamList);

					// Expired streams are already out of the list before this 20-second wait, and
					// the wait happens before they are shut down, while this object's monitor is
					// still held.
					ThreadUtils.sleep(20000);

					for (Stream stream : expiredValues) {

						log.debug("Preparing to shut down stream: " + stream.toString());

						stream.shutdown();

					}

				}

				// Published after either branch, so CoreConfig sees the merged list.
				CoreConfig.setKinesisStreamList(this.kinesisStreamList);

			} else {

				try {
					// A non-200 body that is not JSON raises an error; a JSON body falls through
					// and leaves the list and CoreConfig unchanged.
					new JSONObject(responseBody);
				} catch (JSONException ex) {
					throw new AutobahnIdentityProviderNetworkException("Could not get the stream information.", CoreConfig.getConfig().getAdminServiceUrl(), ex);
				}

			}

		} catch (IOException ex) {
			throw new AutobahnIdentityProviderNetworkException("Could not get the stream information, please check Admin Service URL.", CoreConfig.getConfig().getAdminServiceUrl(), ex);
		}
	}

	/**
	 * Uses an explicit iterator so a stream whose client cannot be built can be removed during the
	 * loop without ConcurrentModificationException.
	 */
	private synchronized void setAmazonKinesisClient() {

		for (Iterator<Stream> iterator = this.kinesisStreamList.iterator(); iterator.hasNext();) {

			final Stream stream = iterator.next();

			try {

				if (stream.getAmazonKinesisAsync() == null) {

					log.debug("Creating Amazon Kinesis Async client for Stream:" + stream.getName());

					stream.setAmazonKinesisAsync();
				}

			} catch (Exception e) {

				// Only IllegalArgumentException, treated as a bad region name, removes the stream.
				// Other exceptions are logged and the stream stays with a null client, so the next
				// call retries it.
				if (e instanceof IllegalArgumentException) {
					
					String errorMessage = String.format("Invalid Region name %s specified for stream %s. Removing the stream from the list of streams.", 
															stream.getRegion(), stream.getName());

					log.error(errorMessage);

					iterator.remove();
					
				}

				log.error("Exception throw when creating the AmazonKinesisClient client", e);
			}

		}
	}

	public static boolean isSchedulerEnabled() {
		return schedulerEnabled;
	}

	public static void setSchedulerEnabled(boolean enabled) {
		KinesisScheduler.schedulerEnabled = enabled;
	}

	/**
	 * Schedules this task at a fixed rate starting now; a period of zero or less, or a task that
	 * is already scheduled, ends in InitializationException.
	 */
	public void setupTimerTaskSchedule(int period) throws InitializationException, IllegalArgumentException {

		try {

			Timer timer = new Timer(); // initialize Timer object

			if (period <= 0) {
				throw new IllegalArgumentException("Period must be a positive integer.");
			}

			timer.scheduleAtFixedRate(this, 0, period);

		} catch (Exception e) {

			log.error("Caught Exception while attempting to scheduling Kinesis polling:", e);

			throw new InitializationException("The Kinesis polling scheduler was unable to start: ", e);

		}

	}
}
