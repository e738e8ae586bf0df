package com.melvivik.autobahn.core.publisher.kinesis;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisAsync;
import com.amazonaws.services.kinesis.AmazonKinesisAsyncClient;
import com.amazonaws.services.kinesis.AmazonKinesisAsyncClientBuilder;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.impl.AutobahnAWSCredentialsProvider;
import com.melvivik.autobahn.core.domain.StatusPublishRequest;
import com.melvivik.autobahn.core.domain.StatusPublishResponse;
import com.melvivik.autobahn.core.publisher.CoreConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Use this class to publish a status message to AWS Kinesis.
 */
public class StatusKinesisPublisher {

    private AmazonKinesisAsyncClient amazonKinesisAsyncClient;

    private AutobahnLogger logger = AutobahnLogger.getLogger(getClass());

    /**
     * Provide a status publish request and this will publish it to the default status Kinesis Stream.
     *
     * @param statusPublishRequest the status request to be sent to Amazon Kinesis.
     * @return the status publish response
     */
    public StatusPublishResponse publishStatus(final StatusPublishRequest statusPublishRequest) {

        // trackingId is used to build the partition key and, on failure, is parsed as a UUID for
        // logging when it is one.
        final String trackingId = statusPublishRequest.getStatus().getTrackingId();

        PutRecordRequest putRecordRequest = new PutRecordRequest();
        putRecordRequest.setStreamName(CoreConfig.getConfig().getDefaultStatusKinesisStream());
        putRecordRequest.setData(ByteBuffer.wrap(statusPublishRequest.getJson().getBytes(StandardCharsets.UTF_8)));

        // Keying by trackingId sends all statuses of one tracking id to the same shard, which
        // keeps them in order.
        final String partitionKey = String.format("partitionKey-%s", trackingId);
        putRecordRequest.setPartitionKey(partitionKey);

        Future<PutRecordResult> result = null;

        try {
            result = getKinesisClient().putRecordAsync(putRecordRequest);
            // get() blocks until the put completes, so a failure is caught here and turned into a
            // failed response. The result itself is not used.
            result.get();
        }
        catch (Exception e) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(String.format("Failed to publish status with trackingId: %s to kinesis stream %s.", trackingId, CoreConfig.getConfig().getDefaultStatusKinesisStream()));
            // A trackingId that is not UUID text is logged without one; the id is in the text.
            UUID trackingUuid = null;
            try {
                trackingUuid = UUID.fromString(trackingId);
            } catch (RuntimeException notUuid) {
                // keep null
            }
            logger.warn(errorMessage.toString(), trackingUuid, statusPublishRequest.getStatus().getCorrelationId(), e);
            PublishException publishException = new PublishException(errorMessage.toString());
            return new StatusPublishResponse(statusPublishRequest, publishException);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Status Message sent to Status Kinesis with Stream Name: %s " + "TrackingId: %s",
                    CoreConfig.getConfig().getDefaultStatusKinesisStream(),
                    trackingId));
        }

        return new StatusPublishResponse(statusPublishRequest);
    }

    /**
     * The client is created on first use and reused afterwards.
     */
    private AmazonKinesisAsync getKinesisClient() throws AutobahnIdentityProviderException {
        if (amazonKinesisAsyncClient == null) {
            logger.debug("Creating new AWS Kinesis Client to publish statuses.");
            // A fresh auth object is forced before the client is built, so the new client starts
            // with current credentials.
            CoreConfig.getConfig().getAutobahnIdentityProvider().forceNewAuthObject();
            amazonKinesisAsyncClient = (AmazonKinesisAsyncClient)
                    AmazonKinesisAsyncClientBuilder.standard().withCredentials(new AutobahnAWSCredentialsProvider(CoreConfig.getConfig().getAutobahnIdentityProvider()))
                            .withRegion(Regions.US_EAST_1).build();
        }
        return amazonKinesisAsyncClient;
    }
}
