package com.melvivik.autobahn.core.publisher.kinesis;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.kinesis.AmazonKinesisAsync;
import com.amazonaws.services.kinesis.AmazonKinesisAsyncClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.amazonaws.services.kinesis.model.ResourceNotFoundException;
import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.core.domain.KinesisPublishResponse;
import com.melvivik.autobahn.core.domain.KinesisResponseFuture;
import com.melvivik.autobahn.core.domain.PublishRequest;
import com.melvivik.autobahn.core.domain.PublishResponse;
import com.melvivik.autobahn.core.domain.ResponseFuture;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.core.publisher.StreamPublisher;
import com.melvivik.autobahn.util.StaticFuture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.StopWatch;

/**
 * Use this class to publish a collection of AutobahnMessages to AWS Kinesis.
 */
public class KinesisPublisher implements StreamPublisher {

    private AmazonKinesisAsyncClient amazonKinesisAsyncClient;

    private AutobahnLogger logger = AutobahnLogger.getLogger(getClass());

    /**
     * Provide a list of PublishRequests and this will publish them to the Amazon Web Service Kinesis Stream.
     *
     * @param publishRequests List of PublishRequests to be sent to Amazon Kinesis.
     * @return PublishResponse per PublishRequest.
     */
    @Override
    public List<PublishResponse> publish(final List<PublishRequest> publishRequests) {

        StopWatch stopWatch = null;
        if (logger.isDebugEnabled()) {
            stopWatch = new StopWatch();
            stopWatch.start();
        }

        Future<PutRecordsResult> publishResult = null;
        String streamName = null;

        try {
            int streamIndex = 0;
            boolean published = false;

            // There is no attempt limit. The loop ends only when a batch completes, or when an
            // error other than the three handled types leaves through the outer catch blocks.
            while (!published) {
                try {
                    // Streams are tried in CoreConfig list order, wrapping back to index 0 once
                    // the index reaches the list size, e.g. size 3: 0, 1, 2, 0.
                    if(streamIndex==CoreConfig.getKinesisStreamList().size())
                        streamIndex=0;
                    Stream currentStream = CoreConfig.getKinesisStreamList().get(streamIndex);
                    streamName = currentStream.getName();
                    // The whole batch goes to a single stream per attempt. It is never split
                    // across streams.
                    publishResult = publishBulk(currentStream.getAmazonKinesisAsync(), streamName, publishRequests);

                    // If PutResultRecords request is successful
                    List<PutRecordsResultEntry> putRecordsResultEntryList = publishResult.get().getRecords();
                    for (PutRecordsResultEntry putRecordsResultEntry : putRecordsResultEntryList) {
                        // Per-record errors are only logged. They do not trigger a retry, and the
                        // batch still counts as sent.
                        if (putRecordsResultEntry.getErrorCode() != null && !putRecordsResultEntry.getErrorCode().isEmpty()) {
                            logger.error("The following error was found in the response set of a publish. \n Code:"
                                    + putRecordsResultEntry.getErrorCode() +
                                    "Message: " + putRecordsResultEntry.getErrorMessage() +
                                    "This error is being recorded, but the response will still be propogated.");
                        }
                    }
                    // Set only after Future.get() returns, so a batch counts as sent only once the
                    // request completed without an exception.
                    published = true;
                } catch (IndexOutOfBoundsException e) {
                    // This resets the index so the next pass starts at the first stream again.
                    streamIndex = 0;
                    final String errorMessage = String.format("End of Stream list hit while re-trying publish. Trying again from first stream (index 0).");
                    publishRequests.forEach((m) ->
                            logger.error(errorMessage, m.getMessage().getAutobahnMetadata(), e)
                    );
                }
                catch (CancellationException e){
                    logger.error("The PublishResult Future object for the current KinesisPublisher was prematurely cancelled before completion.", e);
                    // Rethrown from here, this reaches the outer catch (Exception) and becomes
                    // failed responses for every request.
                    throw e;
                }
                catch (Exception e) {
                    // Future.get() wraps failures in an ExecutionException, so the cause is tested
                    // rather than e itself. An exception with no cause is rethrown.
                    Throwable ex = e.getCause();
                    if (ex instanceof SdkClientException || ex instanceof IOException || ex instanceof ResourceNotFoundException) {
                        // Only these three cause types move on to the next stream. Anything else
                        // ends the loop.
                        streamIndex++;
                        final String errorMessage = String.format("Failed to send message to stream %s. Trying a different stream", streamName);
                        publishRequests.forEach((m) ->
                                logger.warn(errorMessage, m.getMessage().getAutobahnMetadata(), e)
                        );

                        if (logger.isDebugEnabled()) {
                            logger.debug("Request List: ");
                            for (PublishRequest publishRequest : publishRequests) {
                                logger.debug(publishRequest.toString());
                            }
                        }

                        // This still holds the future from the attempt that just failed.
                        if (publishResult != null) {
                            List<PutRecordsResultEntry> putRecordsResultEntryList = publishResult.get().getRecords();
                            if(logger.isDebugEnabled()) {
                                logger.debug("PutRecordsResultEntry List [Order same as Request List]:");
                                for (PutRecordsResultEntry putRecordsResultEntry : putRecordsResultEntryList) {
                                    logger.debug("Shard ID for record: " + putRecordsResultEntry.getShardId()
                                            + "\n Sequence Number for record: " + putRecordsResultEntry.getSequenceNumber()
                                    );
                                }
                            }
                            logger.info("Number of failed records in the PutRecordsResultEntry List: "
                                    + publishResult.get().getFailedRecordCount()
                            );
                        } else {
                            logger.debug("Publish result is null");
                        }
                    } else throw e;
                }
            }
        }
        catch (AutobahnIdentityProviderException e) {
            return failedResponses(publishRequests, e, streamName);
        }
        catch (Exception e) {
            return failedResponses(publishRequests, e, streamName);
        }

        if (logger.isInfoEnabled()) {
            for (PublishRequest publishRequest : publishRequests) {
                AutobahnMessage autobahnMessage = publishRequest.getMessage();
                AutobahnMetadata autobahnMetadata = autobahnMessage.getAutobahnMetadata();
                logger.info(String.format("Record sent to Kinesis with Stream Name: %s " + "trackingId: %s", streamName, autobahnMetadata.getTrackingId()), autobahnMetadata);
            }
        }

        if (logger.isDebugEnabled() && stopWatch != null) {
            logger.debug(String.format("Took %s ms to publish message to Kinesis.", stopWatch.getTime()));
        }

        List<PublishResponse> publishResponseList = new ArrayList<>();
        for (PublishRequest publishRequest : publishRequests) {
            // Every response wraps the same batch future, so a per-record error code is not tied
            // to its own request here.
            KinesisPublishResponse publishResponse = new KinesisPublishResponse(publishRequest, new KinesisResponseFuture(publishResult));
            publishResponseList.add(publishResponse);
        }

        return publishResponseList;
    }

    /**
     * Provide a PublishRequest and this will publish it to the Amazon Web Service Kinesis Stream.
     *
     * @param request the PublishRequest to be sent to Amazon Kinesis.
     * @return the PublishResponse object after publishing the Kinesis message.
     *
     * @deprecated publish(PublishRequest) has been deprecated by {@link KinesisPublisher#publish(List)}. Please use publish(List) when you can.
     */
    @Deprecated
    @Override
    public PublishResponse publish(final PublishRequest request) {
        // publish(List) returns one response per request, so index 0 exists for this
        // single-element list.
        List<PublishResponse> publishResponseList = publish(Arrays.asList(request));
        return Objects.requireNonNull(publishResponseList.get(0), "publishResponse");
    }

    /**
     * Creates a failed PublishResponse object given a request, exception, and stream the issue occurred on.
     *
     * @param e              exception related to a failed publish.
     * @param kinesisStream  name of stream that threw the exception.
     * @param publishRequest request that was attempting to be published.
     * @return a failed PublishResponse object with a PublishException inside.
     */
    private PublishResponse createResponse(final Exception e, final String kinesisStream, final PublishRequest publishRequest) {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(String.format("Failed to send message to stream %s.", kinesisStream));
        errorMessage.append(e.getMessage());
        final AutobahnMetadata autobahnMetadata = publishRequest.getMessage().getAutobahnMetadata();
        logger.error(errorMessage.toString(), autobahnMetadata, e);
        // The future is already resolved to FALSE, so callers reading it do not block.
        final PublishResponse publishResponse = new PublishResponse(publishRequest, new ResponseFuture(new StaticFuture<>(Boolean.FALSE)));
        // The same text is logged and carried in the exception. The cause is kept.
        final PublishException publishException = new PublishException(errorMessage.toString(), e);
        publishResponse.setException(publishException);
        return publishResponse;
    }

    @Override
    public void shutdown() {

        logger.info("shutting down KinesisPublisher.");

        if (amazonKinesisAsyncClient != null) {
            ExecutorService executorService = amazonKinesisAsyncClient.getExecutorService();
            if (executorService != null) {
                executorService.shutdown();
                try {
                    // Waits up to 30 seconds for in-flight calls, then shuts the client down
                    // whether or not they finished.
                    executorService.awaitTermination(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.warn("Shutdown timeout was interrupted.", e);
                }
            }
            amazonKinesisAsyncClient.shutdown();
        }

        // After this, a second shutdown() call skips the client work and only logs.
        amazonKinesisAsyncClient = null;
    }

    /**
     * Creates a PutRecordsRequestEntry out of an AutobahnMessage. This is needed for bulk publishing.
     *
     * @param message AutobahnMessage from the Publish Request
     * @return PutRecordsRequestEntry to be added to a list used for bulk-publishing
     */
    private PutRecordsRequestEntry messageToEntry(AutobahnMessage message) {
        // Keyed by the message's tracking id, so the entries of one batch spread over the shards.
        final String partitionKey = String.format("partitionKey-%s", message.getAutobahnMetadata().getTrackingId());
        ByteBuffer dataRecord =  ByteBuffer.wrap(message.getJson().getBytes(StandardCharsets.UTF_8));
        return new PutRecordsRequestEntry()
                .withData(dataRecord)
                .withPartitionKey(partitionKey);
    }

    /**
     * Uses asyncronous Kinesis API call to push multiple records to a stream in a single API call
     *
     * @param amazonKinesisAsync Kinesis Client to publish to
     * @param streamName name of Kinesis Stream
     * @param autobahnMessages List of PublishRequests to publish to the stream
     * @return Future<PutRecordsResult> for use in creating PublishResponses
     */
    private Future<PutRecordsResult> publishBulk(AmazonKinesisAsync amazonKinesisAsync, String streamName, List<PublishRequest> autobahnMessages) {
        // Entry order follows request order, which keeps the result entries aligned by index with
        // publishRequests.
        List<PutRecordsRequestEntry> putRecordsRequestEntryList = autobahnMessages.stream().map(p -> messageToEntry(p.getMessage())).collect(Collectors.toList());
        PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
        putRecordsRequest.setStreamName(streamName);
        putRecordsRequest.withRecords(putRecordsRequestEntryList);

        // Returns immediately. Failures show up only when the future is read.
        return amazonKinesisAsync.putRecordsAsync(putRecordsRequest);
    }

    /**
     * Creates multiple failed PublishResponse objects given an exception and stream the issue occurred on.
     *
     * @param e  exception related to a failed publish.
     * @param kinesisStream  name of stream that threw the exception.
     * @param publishRequests requests that were attempting to be published.
     * @return a List of failed PublishResponse object with a PublishException inside.
     */
    private List<PublishResponse> failedResponses(List<PublishRequest> publishRequests, Exception e, String kinesisStream) {
        List<PublishResponse> responses = new ArrayList<>();
        publishRequests.forEach(req -> {
            PublishResponse response = createResponse(e, kinesisStream, req);
            responses.add(response);
        });
        return responses;
    }
}
