/*
 * The operational producer. The constructor reads the client version, originating system code,
 * identity provider and environment from the config and builds CoreConfig from the identity
 * provider. It then authenticates, creates the message and status publishers, checks that the two
 * environments match and loads Kinesis data through a scheduler. publishSync converts one message,
 * publishes it with retries, records a status and returns the tracking ID. publishBulkSync
 * publishes a whole list in one call and records a status per response. systemUsername is set
 * during authentication and stamped onto every built message, so construction must finish before
 * any publish. shutdown stops the publisher and each Kinesis stream held by CoreConfig.
 */
package com.melvivik.autobahn.producersdk.impl;

import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.StatusAction;
import com.melvivik.autobahn.common.domain.StatusBuilder;
import com.melvivik.autobahn.common.domain.aurora.Status;
import com.melvivik.autobahn.common.domain.aurora.StatusHistory;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.core.domain.PublishResponse;
import com.melvivik.autobahn.core.domain.StatusPublishResponse;
import com.melvivik.autobahn.core.publisher.AutobahnPublisher;
import com.melvivik.autobahn.core.publisher.AutobahnStatusPublisher;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.core.publisher.Publisher;
import com.melvivik.autobahn.core.publisher.StatusPublisher;
import com.melvivik.autobahn.core.publisher.kinesis.Stream;
import com.melvivik.autobahn.core.publisher.kinesis.scheduler.KinesisScheduler;
import com.melvivik.autobahn.producersdk.AutobahnProducer;
import com.melvivik.autobahn.producersdk.config.AutobahnProducerConfig;
import com.melvivik.autobahn.producersdk.domain.AutobahnMessageConvertor;
import com.melvivik.autobahn.producersdk.domain.AutobahnPublishResult;
import com.melvivik.autobahn.producersdk.domain.ProducerMessage;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;

public class AutobahnProducerImpl implements AutobahnProducer {

    /**
     * Set in initializeAwsServices, either to an instance of the class named by the
     * "autobahn.publisher.class" system property or to a default AutobahnPublisher.
     */
    private Publisher autobahnPublisher;
    private StatusPublisher statusPublisher;
    private final String originatingSystemCode;
    private final AutobahnIdentityProvider autobahnIdentityProvider;
    /**
     * Filled from the identity provider's system code after a forced re-authentication, then
     * passed into every AutobahnMessage that buildAutobahnMessage creates.
     */
    private String systemUsername;
    private final Environment env;
    /**
     * Holds the client version string, which is recorded as the producer method in status
     * histories and in built messages.
     */
    private final String producerMethod;

    private AutobahnLogger log = AutobahnLogger.getLogger(getClass());
    /**
     * Read from CoreConfig after buildConfig runs. publishSync makes attempts numbered 1 through
     * this value, so a value of 3 gives at most three publish calls for one message.
     */
    private final int NUM_RETRIES;


    /*
     * Constructor for the Class.
     * It will initialize AWS resources and attempt to poll the admin service for Kinesis resources.
     */
    AutobahnProducerImpl(AutobahnProducerConfig config) throws InitializationException {
        producerMethod = config.getClientVersion();
        log.info("The version of the Producer SDK : "+ config.getClientVersion());
        originatingSystemCode = config.getOriginatingSystemCode();
        autobahnIdentityProvider = config.getIdentityProvider();
        // CoreConfig must be built here, before getConfig() is read on the following lines for the
        // retry count.
        CoreConfig.buildConfig(this.autobahnIdentityProvider);
        env = config.getEnvironment();
        NUM_RETRIES = CoreConfig.getConfig().getPublishRetries();

        // Authentication and publisher creation run before the environment check. A mismatch
        // throws IllegalArgumentException, which is unchecked, rather than
        // InitializationException.
        initializeAwsServices(config);
        sdkAndIdentityProviderEnvironmentMatches();
        try {
            // If creating the scheduler throws InitializationException, it is logged and rethrown,
            // so the producer is not constructed.
            KinesisScheduler scheduler = new KinesisScheduler();

            try {
                // Identity-provider or encoding failures while loading data only log a warning,
                // and construction continues with the default Kinesis stream from CoreConfig.
                scheduler.loadData();
            } catch (AutobahnIdentityProviderException | UnsupportedEncodingException ex){
                String errorMessage = "Failed to poll the admin service for kinesis information. Will use the default kinesis stream from coreConfig." + ex.getMessage();
                log.warn(errorMessage, ex);
            }
        } catch (InitializationException e) {
            log.error("Kinesis polling scheduler failed to start with exception: ", e);
            throw e;
        }
    }

    /**
     * Authenticates with the PiAutobahnIdentityProvider and creates the message and status publishers.
     * A publisher class named by the "autobahn.publisher.class" system property is used instead of the defaults when set.
     */
    private void initializeAwsServices(AutobahnProducerConfig config) throws InitializationException {
        log.debug("Setting up AWS Services.");
        AutobahnIdentityProvider idProvider = config.getIdentityProvider();
        // Only a provider whose name contains "PiAutobahnIdentityProvider" is accepted. Any other
        // provider ends construction with an InitializationException.
        if(idProvider.getAutobahnIdentityProviderName().contains("PiAutobahnIdentityProvider")) {
            try {
                // Forces a fresh authentication before the system code is read, so systemUsername
                // reflects the new auth object. An authentication failure is wrapped in
                // InitializationException.
                idProvider.forceNewAuthObject();
                log.info("The identifier for this publisher is: " + idProvider.getSystemCode());
                systemUsername = idProvider.getSystemCode();

            } catch (AutobahnIdentityProviderException e) {
                String errorMessage = "Failed to authenticate. " + e.getMessage();
                log.error(errorMessage, e);
                throw new InitializationException(errorMessage, e);
            }
            if (System.getProperty("autobahn.publisher.class") != null) {
                try {
                    // The named class is loaded by reflection and instantiated twice, once for
                    // each field, so it must implement both Publisher and StatusPublisher and have
                    // an accessible no-argument constructor.
                    final Class publisherClass = Class.forName(System.getProperty("autobahn.publisher.class"));
                    autobahnPublisher = (Publisher) publisherClass.newInstance();
                    statusPublisher = (StatusPublisher) publisherClass.newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    throw new InitializationException("Failed to get class", e);
                }
            } else {
                autobahnPublisher = new AutobahnPublisher();
                statusPublisher = new AutobahnStatusPublisher();
            }
        }
        else{
            throw new InitializationException("You must use the PiAutobahnIdentityProvider when calling the operational implementation.");
        }
    }

    /**
     * Builds an Autobahn Message from the producer message and passes it to the 'Publisher' from Autobahn Core SDK,
     * retrying up to the configured number of publish retries.
     * The status of the publish is recorded through the status publisher.
     * @param message the message to publish
     * @return trackingId by upon successful message publish
     * @throws PublishException  on failure of publishing message
     */
    @Override
    public UUID publishSync(ProducerMessage message) throws PublishException {
        PublishResponse publishResponse = null;
        // The message is built once, outside the loop, so each retry republishes the same
        // AutobahnMessage with the same metadata.
        final AutobahnMessage autobahnMessage = buildAutobahnMessage(message);
        for (int attempt = 1; attempt <= NUM_RETRIES; attempt++) {
            // The stream check sits inside the loop but depends only on the built message, so a
            // missing stream fails on the first attempt before anything is published.
            if(autobahnMessage.getAutobahnMetadata().getStream() == null) {
                String errorMessage = "Stream is required.";
                throw new PublishException(errorMessage);
            }
            log.trace("sending", autobahnMessage.getAutobahnMetadata());

            publishResponse = autobahnPublisher.publish(autobahnMessage);

            try {
                // Blocks on the future. An attempt counts as successful only when the future
                // yields true and the response carries no exception. Any other outcome either
                // retries or, on the last attempt, fails.
                if (publishResponse.getFuture().get() && publishResponse.getException() == null) {
                    break;
                } else if (attempt >= NUM_RETRIES) {
                    //throwing the exception if the last attempt did not succeed or returned an exception
                    StringBuilder errorMessageBuilder = new StringBuilder();
                    errorMessageBuilder.append("Failed to publish your message.");
                    if (publishResponse.getException() != null) {
                        errorMessageBuilder.append(" ");
                        errorMessageBuilder.append(publishResponse.getException().getMessage());
                    }
                    try {
                        // Status recording is best-effort. Its failure is only logged, so the
                        // caller still receives the publish failure rather than the status error.
                        setStatus(publishResponse);
                    } catch (Exception ex) {
                        String errorMessage = "Failed to save status of message with trackingId: " + publishResponse.getTrackingId()
                                + " . Continuing to next message";

                        log.warn(errorMessage, ex);
                    }
                    log.error(errorMessageBuilder.toString(), publishResponse.getException());
                    PublishException publishException = new PublishException(errorMessageBuilder.toString());
                    publishException.setTrackingId(publishResponse.getTrackingId());
                    throw publishException;
                }
            } catch (InterruptedException | ExecutionException e) {
                // Restores the interrupt flag that InterruptedException cleared, so code up the
                // stack can still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // An interrupted or failed future wait is retried like a failed publish. Only on
                // the last attempt is it wrapped as the cause of a PublishException.
                if (attempt >= NUM_RETRIES) {
                    String errorMessage = "Failed to publish your message.  No more retries left.";

                    log.error(errorMessage, e);
                    try {
                        setStatus(publishResponse);
                    } catch (Exception ex) {
                        errorMessage = "Failed to save status of message. Continuing to next message";
                        log.warn(errorMessage, publishResponse.getTrackingId(),
                                publishResponse.getRequest().getMessage().getAutobahnMetadata().getCorrelationId(), ex);
                    }
                    PublishException publishException = new PublishException(errorMessage, e);
                    publishException.setTrackingId(publishResponse.getTrackingId());
                    throw publishException;
                } else {
                    log.warn("Retrying Publish, attempt: " + attempt);
                }
            }
        }

        // Reached after a successful attempt breaks out of the loop. The success status is
        // recorded, and a failure to record it never turns a successful publish into an error.
        try {
            setStatus(publishResponse);
        } catch (Exception e) {
            String errorMessage = "Failed to save status of message with trackingId: " + publishResponse.getTrackingId()
                    + " . Continuing to next message";

            log.warn(errorMessage, e);
        }

        // Return tracking ID upon successful publish.
        return publishResponse.getTrackingId();
    }

    /**
     * Get list of ProducerMessage and produces to kinesis and returns result.
     * @param messages   messages header containing autobahn metadata
     * @return  AutobahnPublishResult which has tracking ID and exception if any.
     */
    @Override
    public List<AutobahnPublishResult> publishBulkSync(List<ProducerMessage> messages) {
        // A null or empty list returns an empty list without calling the publisher. Null entries
        // inside the list are filtered out, so the results can be shorter than the input.
        if (Objects.isNull(messages) || messages.isEmpty()) {
            return Collections.emptyList();
        }
        List<AutobahnMessage> autobahnMessages = messages.stream()
                .filter(Objects::nonNull)
                .map(producerMessage -> buildAutobahnMessage(producerMessage))
                .collect(Collectors.toList());
        if (log.isTraceEnabled()) {
            autobahnMessages.forEach(autobahnMessage -> log.trace("Sending", autobahnMessage.getAutobahnMetadata()));
        }
        // All messages go to the publisher in one call, with no retry loop. Per-message failures
        // come back as exceptions on the individual responses.
        List <PublishResponse> publishResponses = autobahnPublisher.publish(autobahnMessages);
        // Statuses are recorded for every response before the results are mapped, and status
        // failures are swallowed inside setStatuses.
        setStatuses(publishResponses);
        List<AutobahnPublishResult> publishResults = publishResponses.stream()
                .map(publishResponse -> {
                    // Each result is rebuilt from the message in the response's request rather
                    // than from the caller's input, so results follow the order of the response
                    // list.
                    ProducerMessage producerMessage = AutobahnMessageConvertor.buildProducerMessage(publishResponse.getRequest().getMessage());
                    AutobahnMetadata autobahnMetadata = publishResponse.getRequest().getMessage().getAutobahnMetadata();
                    if (Objects.nonNull(publishResponse.getException())) {
                        log.error("Failed to publish message.", autobahnMetadata);
                        return new AutobahnPublishResult(producerMessage, publishResponse.getException());
                    } else {
                        log.debug("Message published successfully with trackingID ", autobahnMetadata);
                        return new AutobahnPublishResult(producerMessage, publishResponse.getTrackingId());
                    }
                })
                .collect(Collectors.toList());
        return publishResults;
    }

    @Override
    public Future<Boolean> publishASync(ProducerMessage message) {
        // Always throws, whatever the message.
        throw new UnsupportedOperationException("Autobahn does not support publishASync yet.");
    }

    /**
     * Responsible for writing status for each message of a list of messages.
     */
    private void setStatuses(List<PublishResponse> publishResponses) {
        // Each response is handled on its own, so a status failure for one message does not stop
        // statuses for the rest.
        for (PublishResponse publishResponse : publishResponses) {
            try {
                setStatus(publishResponse);
            } catch (Exception ex) {
                // Nothing is logged when a status fails for a response that has neither a tracking
                // ID nor a publish exception. A response with both is logged twice.
                if (Objects.nonNull(publishResponse.getTrackingId())) {
                    log.warn("Failed to save status of message with trackingId: " + publishResponse.getTrackingId(), ex);
                }
                // also log when the publish itself had failed
                if(Objects.nonNull(publishResponse.getException())) {
                    log.warn("Failed to save status of message", ex);
                }
            }
        }
    }

    /**
     * Publishes the status of a message publish by Autobahn for monitoring of publish success
     */
    void setStatus(PublishResponse publishResponse) {
        // A bare Status is used when the request, message or metadata is missing. Otherwise the
        // status is built from the message metadata.
        Status status = new Status();

        if (publishResponse.getRequest() != null
                && publishResponse.getRequest().getMessage() != null
                && publishResponse.getRequest().getMessage().getAutobahnMetadata() != null) {
            AutobahnMetadata autobahnMetadata = publishResponse.getRequest().getMessage().getAutobahnMetadata();
            status = StatusBuilder.createStatusFromMetadata(autobahnMetadata);
        }

        // This check guards only the request. It reads the message and metadata directly, relying
        // on both being present whenever a request exists.
        if (publishResponse.getRequest() != null
                && publishResponse.getRequest().getMessage().getAutobahnMetadata().getActionType() != null) {
            status.setActionType(publishResponse.getRequest().getMessage().getAutobahnMetadata().getActionType().name());
        }
        List<StatusHistory> statusHistoryList;
        // A response without an exception gets a success history. Otherwise an error history is
        // recorded with the tracking ID as a string and the exception's message.
        if (publishResponse.getException() == null) {
            statusHistoryList = StatusBuilder.createStatusHistoryListForSuccess(StatusAction.PRODUCER, producerMethod);
        } else {
            String message = "Failed to publish the message: " + publishResponse.getException().getMessage();

            statusHistoryList = StatusBuilder.createStatusHistoryListForError(StatusAction.PRODUCER, producerMethod,
                    ObjectUtils.toString(publishResponse.getTrackingId()), message);
        }

        status.setStatusHistories(statusHistoryList);
        // ObjectUtils.toString turns a null tracking ID into an empty string, so the status always
        // gets a non-null tracking ID.
        String trackingId = ObjectUtils.toString(publishResponse.getTrackingId());

        status.setTrackingId(trackingId);
        // A failure reported through the response's exception is only logged as a warning. An
        // exception thrown by publishStatus itself propagates to the callers, which catch it.
        StatusPublishResponse statusPublishResponse = statusPublisher.publishStatus(status);
        if (statusPublishResponse.getException() != null) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Failed to update status.");
            errorMessage.append(statusPublishResponse.getException().getMessage());
            log.warn(errorMessage.toString());
        }
    }

    @Override
    public void shutdown() {
        log.info("Shutting down the Autobahn Publisher...");
        // The message publisher is shut down first, then each Kinesis stream that CoreConfig
        // holds.
        autobahnPublisher.shutdown();
        for (Stream stream : CoreConfig.getKinesisStreamList()) {
            stream.shutdown();
        }
    }

    /**
     * Responsible for pre-fetching schemas for faster publishing.
     * @param namespace the schema namespace
     * @param messageTypeCode the message type code of the schema
     * @param version the schema version
     */
    @Override
    public void preCacheSchema(String namespace,String messageTypeCode, String version) throws RuntimeException {
        // Delegates to the message publisher, so schemas cached here are available to later
        // publishSync and publishBulkSync calls on the same producer.
        autobahnPublisher.preCacheSchema(namespace,messageTypeCode,version);
    }
    /**
     * Compares the identity provider's environment with the SDK environment from the config and
     * throws IllegalArgumentException when they differ, for example DEV against PRD.
     */
    private void sdkAndIdentityProviderEnvironmentMatches() {
        Environment identityProviderEnvironment = autobahnIdentityProvider.getAutobahnIdentityProviderEnvironment();

        if (!identityProviderEnvironment.equals(env)) {
            String errorMessage = String.format("Your Producer SDK environment %s doesn't match with the Identity Provider environment %s. Both MUST be the same",
                    env, identityProviderEnvironment);
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Every outgoing message is stamped with this producer's originating system code, client
     * version, authenticated system username and environment.
     */
    private AutobahnMessage buildAutobahnMessage(ProducerMessage producerMessage) {
        return AutobahnMessageConvertor.buildAutobahnMessage(producerMessage, originatingSystemCode,
                producerMethod, systemUsername, env);
    }
}
