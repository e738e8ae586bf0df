/*
 * Checks batches of AutobahnMessages and sends the accepted ones through a StreamPublisher whose
 * class name comes from CoreConfig. Each message first gets its metadata filled in and lowercased,
 * then a size check, then an optional schema check. A message that fails either check becomes a
 * PublishResponse with a false future and an exception. The valid ones go to the stream publisher
 * in one call. The rejected responses come first in the returned list, followed by what the stream
 * publisher returns.
 */
package com.melvivik.autobahn.core.publisher;

import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.exception.SchemaNotFoundException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.core.domain.PublishRequest;
import com.melvivik.autobahn.core.domain.PublishResponse;
import com.melvivik.autobahn.core.schema.AutobahnValidationProxy;
import com.melvivik.autobahn.core.schema.ValidationResults;
import com.melvivik.autobahn.util.StaticFuture;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.StopWatch;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class AutobahnPublisher implements Publisher {

    private StreamPublisher publisher;
    /**
     * Copied from CoreConfig once, in init. When it is false, only the schema check is skipped;
     * metadata enrichment and the size check still run.
     */
    private boolean useValidation = true;
    private String stream;
    private AutobahnLogger log = AutobahnLogger.getLogger(getClass());
    private AutobahnValidationProxy autobahnSchemaValidator;
    /**
     * Compared using a strict greater-than, so a message of exactly 256 KB passes and one of 257
     * KB is rejected. The error text in validateConstraints writes 256K itself and does not read
     * this constant.
     */
    private static final int messageSizeLimitKB = 256;

    public AutobahnPublisher() throws InitializationException{
        init();
    }

    private void init() throws InitializationException{
        useValidation = CoreConfig.getConfig().isUseValidation();

        // Reflection failures from getPublisher become InitializationException, so the constructor
        // throws one checked type. A class that loads but is not a StreamPublisher raises
        // ClassCastException, which is not caught here.
        try {
            publisher = getPublisher();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            String errorMessage = "Failed to create stream publisher";
            log.error(errorMessage, e);
            throw new InitializationException(errorMessage, e);
        }

        autobahnSchemaValidator = new AutobahnValidationProxy();
    }

    @Override
    public List<PublishResponse> publish(List<AutobahnMessage> autobahnMessages) {
        // Null or empty input throws, but null elements inside a non-empty list are dropped by the
        // filter below. A list holding only nulls therefore returns an empty list without calling
        // the stream publisher.
        if (Objects.isNull(autobahnMessages) || autobahnMessages.isEmpty())
            throw new IllegalArgumentException("List of autobahnMessages can not be null or be empty");

        StopWatch transactionTime = null;
        // The watch exists only if debug logging is on when the call starts. The null check at the
        // end covers the log level changing during the call.
        if(log.isDebugEnabled()) {
            transactionTime = new StopWatch();
            transactionTime.start();
        }

        // Each message becomes a map key, and its value is either a PublishRequest or an error
        // PublishResponse. Collectors.toMap throws IllegalStateException when two elements are
        // equal as keys. The map guarantees no order, so the responses do not match the input list
        // by position. partitioningBy always holds both the true and false keys, so neither get
        // below returns null.
        Map<Boolean,List<Object>> messages = autobahnMessages.stream()
                .filter(Objects::nonNull)
                //Each message is mapped to either a PublishRequest (valid) or a PublishResponse carrying the error
                .collect(Collectors.toMap((message) -> message, this::validateSizeAndSchema)).values().stream()
                //Partitioning by will separate the valid PublishRequests from the PublishResponses that are there to inform errors
                .collect(Collectors.partitioningBy((obj) -> obj instanceof PublishRequest));

        List<PublishRequest> validRequests = messages.get(true).stream().map(o -> (PublishRequest)o).collect(Collectors.toList());
        List<PublishResponse> publishResponses = messages.get(false).stream().map(o -> (PublishResponse)o).collect(Collectors.toList());

        // Rejected responses already fill publishResponses; the stream results are appended after
        // them.
        int malformedMessagesSize = publishResponses.size();
        if(malformedMessagesSize > 0)
            log.debug(String.format("From the batch of messages given, %d messages have errors and will not be sent to the Stream", malformedMessagesSize));

        int bulkSize = validRequests.size();
        if(bulkSize > 0) {
            log.debug(String.format("About to send a batch of %d AutobahnMessages using %s ", bulkSize, publisher.getClass()));
            validRequests.forEach((publishRequest -> {
                log.debug("Attempting to publish AutobahnMessage as part of batch call" + publisher.getClass() + " StreamPublisher...", publishRequest.getMessage().getAutobahnMetadata());
            }));
            //Measure how long it takes to send the requests to the stream
            StopWatch publishResponseTime = null;
            if(log.isDebugEnabled()) {
                publishResponseTime = new StopWatch();
                publishResponseTime.start();
            }
            // The loop below treats a response with a null exception as sent and logs the others
            // as failures; nothing here retries them.
            List<PublishResponse> bulkPublishResult = publisher.publish(validRequests);
            if(log.isDebugEnabled() && publishResponseTime != null) {
                publishResponseTime.stop();
                log.debug(" Publish took Kinesis took " + publishResponseTime.getTime() + " ms");
            }
            for (PublishResponse publishResponse : bulkPublishResult) {
                AutobahnMetadata autobahnMetadata = publishResponse.getRequest().getMessage().getAutobahnMetadata();
                if(Objects.isNull(publishResponse.getException())) {
                    log.debug("Message was successfully sent to Stream of class" + publisher.getClass() + " with batch.", autobahnMetadata);
                    log.debug("Response received for " + publishResponse.getTrackingId() + "generated from request: " + publishResponse.getRequest());
                } else {
                    log.error("Message failed to be sent to Stream within batch.", autobahnMetadata, publishResponse.getException());
                }
            }
            publishResponses.addAll(bulkPublishResult);
        }

        if(log.isDebugEnabled() && transactionTime != null) {
            transactionTime.stop();
            log.debug("com.melvivik.autobahn.core.publisher.AutobahnPublisher.publish(List<AutobahnMessage> autobahnMessages) message took " + transactionTime.getTime() + " ms");
        }

        return publishResponses;
    }

    /**
     * Returns a PublishRequest or a PublishResponse so that publish can split the results by
     * runtime type. The schema check runs only after the size check passes, so an oversized
     * message never triggers a schema lookup.
     */
    private Object validateSizeAndSchema(AutobahnMessage message) {
        PublishResponse response = validateConstraints(message);
        if(Objects.isNull(response)) {
            PublishRequest request = new PublishRequest(message);
            response = schemaValidation(request);
            if(Objects.isNull(response))
                return request;
            else
                return response;
        } else {
            return response;
        }
    }

    @Override
    @Deprecated
    public PublishResponse publish(AutobahnMessage autobahnMessage) {
        // Checked here because publish would drop a null element, leaving no response for get(0)
        // to return.
        if (autobahnMessage == null) {
            String errorMessage = "Must supply a non-null AutobahnMessage in request.";
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        List<PublishResponse> responses = publish(Arrays.asList(autobahnMessage));
        // Sends the message as a one-element batch and returns the first response. requireNonNull
        // throws NullPointerException with the text PublishResponse if that entry is null.
        return Objects.requireNonNull(responses.get(0), "PublishResponse");
    }

    /**
     * It validates the schema and depending on the result returns what should be returned to the user or
     * the request to be forwarded in the pipeline to publish method.
     *
     * Returns null in case the message schema is valid. Otherwise it returns PublishResponse to inform the user of
     * the validation error.
     */
    private PublishResponse schemaValidation(PublishRequest request) {
        AutobahnMessage autobahnMessage = request.getMessage();
        AutobahnMetadata autobahnMetadata = request.getMessage().getAutobahnMetadata();
        // Returns null both when the schema matches and when validation is off. A non-null result
        // always carries an exception and a future built with false.
        try {
            if(useValidation) {
                StopWatch stopWatch = null;
                if(log.isDebugEnabled()) {
                    stopWatch = new StopWatch();
                    stopWatch.start();
                }

                validateMessage(autobahnMessage);

                if(log.isDebugEnabled() && stopWatch != null) {
                    log.debug("Validation took: " + stopWatch.getTime() + "ms to validate.");
                }
            }
            return null;
        } catch (PublishException e) {
            log.error("Could not publish AutobahnMessage!", autobahnMetadata, e);
            return getPublishResponse(request, e);
        } catch (IOException | URISyntaxException | SchemaNotFoundException e) {
            log.error("Failed to look up schema for message validation.", autobahnMetadata, e);
            return getPublishResponse(request, new PublishException(e.getMessage(), e));
        }
    }


    private PublishResponse validateConstraints(AutobahnMessage autobahnMessage) {
        // Metadata is filled in and normalized before the size is measured, so the generated
        // tracking ID, received time and correlation ID count toward the 256 KB limit.
        addMetaData(autobahnMessage);
        updateMetadata(autobahnMessage.getAutobahnMetadata());

        PublishException publishException = null;
        if(autobahnMessage.getSizeInKB() > messageSizeLimitKB) {
            publishException = new PublishException("Cannot accept messages over 256K in size including the metadata.");
        }
        if(publishException != null) {
            PublishRequest request = new PublishRequest(autobahnMessage);
            PublishResponse publishResponse = new PublishResponse(request, new StaticFuture<>(false));
            publishResponse.setException(publishException);
            return publishResponse;
        }
        return null;
    }

    /**
     * Lowercases namespace, message version and routing tags; for example, namespace Orders
     * becomes orders, and that value is what validateMessage passes to the validator. Routing tags
     * are rebuilt in a new map, so keys that differ only in case, such as Env and ENV, merge into
     * one entry. Tag keys and values must be non-null.
     */
    private void updateMetadata(AutobahnMetadata autobahnMetadata) {
        if (autobahnMetadata.getNamespace() != null)
            autobahnMetadata.setNamespace(autobahnMetadata.getNamespace().toLowerCase());
        if (autobahnMetadata.getMessageVersion() != null)
            autobahnMetadata.setMessageVersion(autobahnMetadata.getMessageVersion().toLowerCase());
        if (autobahnMetadata.getRoutingTags() != null) {
            Map<String, String> routingTags = new HashMap<>();
            for (Map.Entry<String, String> entry : autobahnMetadata.getRoutingTags().entrySet())
                routingTags.put(entry.getKey().toLowerCase(), entry.getValue().toLowerCase());
            autobahnMetadata.setRoutingTags(routingTags);
        }
    }

    /**
     * Runs on every publish attempt, so each call replaces the tracking ID and received time. A
     * correlation ID that is already present, whether supplied by the caller or generated by an
     * earlier call, is kept. The message's metadata must be non-null.
     */
    public void addMetaData(AutobahnMessage autobahnMessage) {
        AutobahnMetadata autobahnMetadata = autobahnMessage.getAutobahnMetadata();
        //enrich the message
        autobahnMetadata.setTrackingId(UUID.randomUUID());
        autobahnMetadata.setReceivedDt(getISOTime());

        //create correlation ID when not supplied
        if (autobahnMetadata.getCorrelationId() == null) {
            String correlationId = UUID.randomUUID().toString();
            log.debug("adding generated correlationId: " + correlationId);
            autobahnMetadata.setCorrelationId(correlationId);
        }

    }

    private String getISOTime() {
        // The current time as an ISO 8601 date-time with milliseconds, always in UTC whatever the
        // JVM's default zone is.
        DateTime dt = new DateTime(new Date().getTime());
        DateTimeFormatter dtFormatter = ISODateTimeFormat.dateTime().withZoneUTC();
        return dt.toString(dtFormatter);
    }

    private void validateMessage(AutobahnMessage autobahnMessage) throws PublishException, SchemaNotFoundException, IOException, URISyntaxException{
        ValidationResults validationResult;
        try {
            // Namespace and version are the values already lowercased by updateMetadata;
            // messageTypeCode is passed as given.
            validationResult =  autobahnSchemaValidator.validate(
                    autobahnMessage.getPayload(),
                    autobahnMessage.getAutobahnMetadata().getMessageTypeCode(),
                    autobahnMessage.getAutobahnMetadata().getNamespace(),
                    autobahnMessage.getAutobahnMetadata().getMessageVersion());
        } catch (AutobahnIdentityProviderException e) {
            // Identity provider failures are reported as SchemaNotFoundException, so
            // schemaValidation handles them as a lookup failure.
            String errorMessage = "Failed to validate message. " + e.getMessage();
            log.error(errorMessage, e);
            throw new SchemaNotFoundException(errorMessage, e);
        }

        switch (validationResult.getResultsEnum()) {
            case JsonDoesNotMatchSchema:
                throw new PublishException("Schema validation failed for messageType:" + autobahnMessage.getAutobahnMetadata().getMessageTypeCode()
                        + ", namespace:" + autobahnMessage.getAutobahnMetadata().getNamespace()
                        + ", version:" + autobahnMessage.getAutobahnMetadata().getMessageVersion() + ".\n"
                        + validationResult.getErrorDetails());
            case SchemaLookupFailed:
                throw new SchemaNotFoundException("Schema lookup failed for messageType:" + autobahnMessage.getAutobahnMetadata().getMessageTypeCode()
                        + ", namespace:" + autobahnMessage.getAutobahnMetadata().getNamespace()
                        + ", version:" + autobahnMessage.getAutobahnMetadata().getMessageVersion() + ".\n"
                        + validationResult.getReason());
            default:
                break;
        }
    }

    private StreamPublisher getPublisher() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String publisherString = CoreConfig.getConfig().getProducerClass();

        try {
            // The configured class needs an accessible no-argument constructor; otherwise an
            // InstantiationException or IllegalAccessException surfaces, which init wraps. Only
            // ClassNotFoundException is logged here before it is rethrown.
            return (StreamPublisher) Class.forName(publisherString).newInstance();

        } catch (ClassNotFoundException e) {
            log.error("Could not load publisher class: " + publisherString, e);
            throw e;
        }
    }

    private PublishResponse getPublishResponse(PublishRequest request, PublishException exception) {
        StaticFuture<Boolean> future = new StaticFuture<Boolean>();
        future.set(false);
        PublishResponse publishResponse = new PublishResponse(request, future);
        publishResponse.setException(exception);
        return publishResponse;
    }

    @Override
    public void shutdown() {
        publisher.shutdown();
    }

    @Override
    public void preCacheSchema(String namespace, String messageTypeCode, String version) throws RuntimeException {
        try {
            // Adds the schema to the cache object held by the validator. Checked failures become a
            // RuntimeException wrapping a SchemaNotFoundException whose message names the
            // namespace, type code and version.
            autobahnSchemaValidator.getAutobahnSchemaCache().addSchema(namespace, messageTypeCode, version);
        } catch (IOException | URISyntaxException | AutobahnIdentityProviderException exception) {
            String errorMessage = "Failed to pre-cache schema for namespace: " + namespace + "," +
                    "messageTypeCode: " + messageTypeCode + " and " +
                    "version: " + version;
            log.error(errorMessage, exception);

            throw new RuntimeException(new SchemaNotFoundException(errorMessage, exception));
        }
    }
}
