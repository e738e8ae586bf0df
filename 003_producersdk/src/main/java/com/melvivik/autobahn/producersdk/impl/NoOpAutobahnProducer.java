/*
 * Simulates publishing for local testing: both publish methods confirm the identity provider's
 * auth, optionally validate each payload against a JSON schema, then build the message envelope,
 * stamp it with fresh tracking and correlation IDs and only log it. The constructor chooses the
 * mode once. When the validation.type system property is set, buildSchemaMap loads schemas from a
 * local folder or a schema registry into schemaMap, and both publish paths then look schemas up by
 * namespace_messageTypeCode_version. Otherwise each message sleeps for up to 200 ms instead.
 * Construction fails early if no auth object can be fetched or if the SDK and identity provider
 * environments differ.
 */
package com.melvivik.autobahn.producersdk.impl;

import com.google.gson.Gson;
import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.Schema;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.exception.SchemaNotFoundException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.schema.SchemaRegistryConnector;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.common.service.ServiceConfig;
import com.melvivik.autobahn.core.schema.ValidationResults;
import com.melvivik.autobahn.core.schema.json.JsonSchemaValidator;
import com.melvivik.autobahn.producersdk.AutobahnProducer;
import com.melvivik.autobahn.producersdk.config.AutobahnProducerConfig;
import com.melvivik.autobahn.producersdk.domain.AutobahnMessageConvertor;
import com.melvivik.autobahn.producersdk.domain.AutobahnPublishResult;
import com.melvivik.autobahn.producersdk.domain.ProducerMessage;
import com.melvivik.autobahn.producersdk.utils.ProducerUtils;
import com.melvivik.pearsonlibv2.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;

/**
 * An AutobahnProducer that is meant for local testing. All code
 * that can be mocked out is mocked out, the exception
 * to this is any code that deals with schema validation. Currently,
 * it will utilize the code that's used for the normal producer to
 * validate the schema.
 */
public class NoOpAutobahnProducer implements AutobahnProducer {

    private Environment env;
    private AutobahnIdentityProvider identityProvider;
    private AutobahnLogger logger = AutobahnLogger.getLogger(this.getClass());
    private JsonSchemaValidator jsonSchemaValidator;
    /**
     * Maps namespace_messageTypeCode_version keys to schema JSON text. It is filled only during
     * construction and read by both publish methods, so it stays empty unless validation is on.
     */
    private Map<String, String> schemaMap = new HashMap<>();
    /**
     * Set only after buildSchemaMap returns. When true, publishes validate each payload instead of
     * sleeping.
     */
    private boolean useValidation = false;
    /**
     * Holds the configured client version, which is passed to AutobahnMessageConvertor as the
     * producer method of every built message.
     */
    private String producerMethod;
    private AutobahnProducerConfig config;

    /**
     * The steps run in this order so construction fails fast. The auth fetch throws if no JWT can
     * be obtained, the environment check throws IllegalArgumentException on a mismatch, and schema
     * loading runs last, only when validation.type is set. The validator is created even when
     * validation is off.
     */
    NoOpAutobahnProducer(AutobahnProducerConfig config) throws IOException, AutobahnIdentityProviderException {

        this.env = config.getEnvironment();
        this.identityProvider = config.getIdentityProvider();
        //attempt to get a JWT.
        identityProvider.getAuthObject(); // will throw error if failed to get JWT
        this.producerMethod = config.getClientVersion();
        this.config = config;
        sdkAndIdentityProviderEnvironmentMatches();

        if (System.getProperty("validation.type") != null) {
            buildSchemaMap();
            useValidation = true;
        }

        jsonSchemaValidator = new JsonSchemaValidator();

    }

    /**
     * Loads every schema up front, so publishing never fetches schemas. Any validation.type other
     * than local or remote throws RuntimeException. A missing folder or a failed registry call
     * surfaces as IOException, which aborts construction.
     */
    private void buildSchemaMap() throws IOException {
        String validationType = System.getProperty("validation.type");
        // puts all the schemas into a local hashmap.

        if (validationType.equals("local")) {
            String localSchemaFolder = System.getProperty("schema.folder");
            if (localSchemaFolder == null) {
                // This default is a relative path, so File resolves it against the process working
                // directory.
                localSchemaFolder = "./.schemas/jsonSchema";
            }

            // read all the schema files in the folder.
            File schemaDirectory = new File(localSchemaFolder);
            // listFiles returns null when the path is not a readable directory, and that case is
            // turned into an IOException here.
            File[] files = schemaDirectory.listFiles();
            if (files == null) {
                String message = "Did not find " + schemaDirectory;
                logger.error(message);
                throw new IOException(message);
            }
            for (File file : files) {
                // The key is the file name minus its last five characters. So a file must be named
                // like sales_order_1.json to match the key that a message with namespace sales,
                // message type order and version 1 looks up. Files whose names contain
                // kinesis.stream are skipped.
                if (!file.getName().contains("kinesis.stream")) {
                    // need to strip the .json off.
                    schemaMap.put(file.getName().substring(0, file.getName().length() - 5), FileUtils.readFileToString(file, Charset.defaultCharset()));
                }
            }
        } else if (validationType.equals("remote")) {
            String baseSchemaUrl = System.getProperty("baseSchemaUrl");
            String httpProtocol = System.getProperty("httpProtocol");
            // If either property is missing, both fall back to the defaults, so a URL given
            // without a protocol is ignored.
            if (baseSchemaUrl == null || httpProtocol == null) {
                baseSchemaUrl = "schema-registry.example";
                httpProtocol = "https";
            }

            // The config's identity provider must be a PiAutobahnIdentityProvider, or the cast
            // when wiring this config throws ClassCastException.
            ServiceConfig serviceConfig = new ServiceConfig(baseSchemaUrl, httpProtocol);
            // schema registry needs a PiAutobahnIdentityProvider.
            serviceConfig.setAutobahnIdentityProvider((PiAutobahnIdentityProvider) config.getIdentityProvider());
            SchemaRegistryConnector schemaRegistryConnector = new SchemaRegistryConnector(serviceConfig);
            List<Schema> schemas;
            try {
                schemas = schemaRegistryConnector.getAllSchemasByEnvironment(config.getEnvironment().getValue());
                for (Schema schema : schemas) {
                    Gson gson = new Gson();
                    // The schema definition object is re-serialised to JSON text, so registry
                    // schemas are stored in the same string form as files read from disk.
                    String schemaDefinition = gson.toJson(schema.getSchemaDefinition());
                    // The key is built the same way publishSync and publishBulkSync build theirs
                    // from the message fields.
                    schemaMap.put(String.join("_", schema.getNamespace(),schema.getMessageTypeCode(),schema.getVersion() ),schemaDefinition);
                }
            } catch (URISyntaxException | AutobahnIdentityProviderException e) {
                String message = "Failed to get schemas.";
                logger.error(message,e);
                throw new IOException(message, e);
            }


        } else {
            String errorMessage = validationType + " is not valid, use 'local' or 'remote'";
            logger.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }


    /**
     * Always throws; only the synchronous paths are simulated.
     */
    @Override
    public Future<Boolean> publishASync(ProducerMessage message) {
        throw new UnsupportedOperationException("Not supported yet. -- This will be implemented in phase two.");

    }

    /**
     * Returns a new random tracking UUID without sending anything. Failures are thrown rather than
     * returned. A PublishException is thrown when auth is still stale after one forced refresh or
     * when the schema rejects the payload. A SchemaNotFoundException is thrown when the schema
     * cannot be found or fetched.
     */
    @Override
    public UUID publishSync(ProducerMessage message) throws SchemaNotFoundException, PublishException {
        logger.warn("Warning! Using Non-operational publisher. This is for testing purposes only and does not actually publish a message.");
        try {
            // check to see if auth is current.
            if (!identityProvider.isAuthCurrent()){
                identityProvider.forceNewAuthObject();
                // recheck the auth
                if (!identityProvider.isAuthCurrent()){
                    // failed to publish the message.
                    String errorMessage = "Could not validate your auth. Please check your credentials.";
                    logger.error(errorMessage);
                    throw new PublishException(errorMessage);
                }
            }

            logger.debug("Using identity provider: " + identityProvider.getAutobahnIdentityProviderName());

            if (useValidation) {
                // The switch below has no default case, so any other result, including success,
                // falls through to envelope building.
                String schemaName = String.join("_", message.getNamespace(),message.getMessageTypeCode(),message.getMessageVersion());
                String schemaObject = schemaMap.get(schemaName);

                ValidationResults validationResults = jsonSchemaValidator.validate(message.getPayload(), schemaObject);

                switch (validationResults.getResultsEnum()) {
                    case JsonDoesNotMatchSchema:
                        throw new PublishException("Schema validation failed for messageType: " + message
                                .getMessageTypeCode() + ", namespace : " + message.getNamespace() + ",version :" + message
                                .getMessageVersion() + " : " + validationResults.getReason());
                    case SchemaLookupFailed:
                    case SchemaNotFound:
                        throw new SchemaNotFoundException("Schema lookup failed for messageType: " + message
                                .getMessageTypeCode() + ", namespace : " + message.getNamespace() + ",version :" + message
                                .getMessageVersion() + " : " + validationResults.getReason());
                }

            } else {
                // sleep some number of milli seconds to similute publishing.
                // max latency of 200ms
                ThreadUtils.sleep((long) (Math.random() * 200L));
            }

            // if we have made it to this case, just make a tracking id and log the info.
            AutobahnMessage autoMessage = AutobahnMessageConvertor.buildAutobahnMessage(
                    message, config.getOriginatingSystemCode(), producerMethod, identityProvider.getSystemCode(),
                    env);
            logger.info("(fake)Attempting to publish a message to Autobahn:", autoMessage.getAutobahnMetadata());
            // The correlation ID and the tracking ID share one random value. The correlation ID is
            // used only when the converted metadata has none, while the tracking ID always
            // replaces whatever was there.
            String correlationId = ProducerUtils.generateCorrelationId();
            UUID trackingId = UUID.fromString(correlationId);

            //back-fill correlationId and trackingId
            if (autoMessage.getAutobahnMetadata().getCorrelationId() == null) {
                autoMessage.getAutobahnMetadata().setCorrelationId(correlationId);
            }

            autoMessage.getAutobahnMetadata().setTrackingId(trackingId);
            logger.info("(fake)Successfully Published Message to Autobahn with TrackingId: " + trackingId.toString()
                    , autoMessage.getAutobahnMetadata());

            return trackingId;
        } catch (AutobahnIdentityProviderException ex) {
            String errorMessage = "Failed to publish message";
            logger.error(errorMessage, ex);
            throw new PublishException(errorMessage);
        }
    }


    /**
     * Unlike publishSync, auth is checked once with no forced refresh, and per-message failures
     * are recorded on the returned results instead of thrown. The results keep input order, one
     * per message, and an empty input list returns an empty list.
     */
    @Override
    public List<AutobahnPublishResult> publishBulkSync(List<ProducerMessage> messages) throws PublishException {
        logger.warn("Warning! Using Non-operational publisher. This is for testing purposes only and does not actually publish a message.");
        List<AutobahnPublishResult> autobahnPublishResults = new ArrayList<>(messages.size());

        // first check the auth to ensure it is current
        if (identityProvider.isAuthCurrent()) {
            logger.debug("Using identitiy provider: " + identityProvider.getAutobahnIdentityProviderName());
            for (ProducerMessage message : messages) {
                // just make a tracking id and log the info.
                String correlationId = ProducerUtils.generateCorrelationId();
                UUID trackingId = UUID.fromString(correlationId);


                // The result is added to the list before validation, so a rejected message still
                // appears with its tracking ID and an exception. The continue then skips envelope
                // building for that message.
                AutobahnPublishResult publishResult = new AutobahnPublishResult(message);
                publishResult.setTrackingId(trackingId);
                autobahnPublishResults.add(publishResult);
                if (useValidation) {
                    String schemaName = String.join("_", message.getNamespace(),message.getMessageTypeCode(), message.getMessageVersion());
                    String schemaObject = schemaMap.get(schemaName);

                    ValidationResults validationResults = jsonSchemaValidator.validate(message.getPayload(), schemaObject);

                    switch (validationResults.getResultsEnum()) {
                        case JsonDoesNotMatchSchema:
                            publishResult.setException(new PublishException("Schema validation failed for messageType: " + message
                                    .getMessageTypeCode() + ", namespace : " + message.getNamespace() + ",version :" + message
                                    .getMessageVersion() + " : " + validationResults.getReason()));
                            continue;
                        case SchemaLookupFailed:
                        case SchemaNotFound:
                            publishResult.setException(new SchemaNotFoundException("Schema lookup failed for messageType: " + message
                                    .getMessageTypeCode() + ", namespace : " + message.getNamespace() + ",version :" + message
                                    .getMessageVersion() + " : " + validationResults.getReason()));
                            continue;
                    }

                } else {
                    // sleep some number of milli seconds to similute publishing.
                    // max latency of 200ms
                    ThreadUtils.sleep((long) (Math.random() * 200L));
                }
                AutobahnMessage autoMessage;
                try {
                    // A failure here throws out of the whole batch, so results already built for
                    // earlier messages are not returned.
                    autoMessage = AutobahnMessageConvertor.buildAutobahnMessage(
                            message, config.getOriginatingSystemCode(), producerMethod, identityProvider
                                    .getSystemCode(), env);
                } catch (AutobahnIdentityProviderException e) {
                    throw new PublishException("Could not identify the sender of this message.", e);
                }
                logger.info("(fake)Attempting to publish a message to Autobahn:", autoMessage.getAutobahnMetadata());

                //back-fill correlationid and trackingid
                if(message.getCorrelationId()==null){
                    message.setCorrelationId(correlationId);
                    autoMessage.getAutobahnMetadata().setCorrelationId(correlationId);
                }
                autoMessage.getAutobahnMetadata().setTrackingId(trackingId);
                logger.info("(fake)Sucessfully Published Message to Autobahn with TrackingId: " + trackingId
                                .toString(),
                        autoMessage.getAutobahnMetadata());

            }


        } else {
            // couldn't get a valid authobject.
            for (ProducerMessage message : messages) {
                // When auth is stale, every message gets a failure result. Any missing correlation
                // ID is filled with a fresh random UUID on the caller's message.
                AutobahnPublishResult publishResult = new AutobahnPublishResult(message);
                if(publishResult.getMessage().getCorrelationId()==null){
                    publishResult.getMessage().setCorrelationId(UUID.randomUUID().toString());
                }
                publishResult.setException(new PublishException("Could not validate your auth. Please check your credentials."));
                autobahnPublishResults.add(publishResult);
            }
        }
        return autobahnPublishResults;
    }

    /**
     * Only logs; the producer holds nothing that needs releasing.
     */
    @Override
    public void shutdown() {
        //NO-OP if there's schema caching in place, clean it up here.
        // also include shutting down any open threads that are currently in action.
        logger.info("(fake)Successfully shutdown the producer.");
    }

    /**
     * Only logs; schemas are loaded once in the constructor, not per call.
     */
    @Override
    public void preCacheSchema(String namespace, String messageTypeCode, String version) {
        // NO-OP if schema caching goes in place, this might go away or need params based on what ever needs
        // to be pushed in there.
        logger.info("(fake)Successfully pre-cached schema.");
    }

    /**
     * Compares the identity provider's environment with the configured one using equals, and
     * throws IllegalArgumentException naming both when they differ.
     */
    private void sdkAndIdentityProviderEnvironmentMatches() {
        Environment identityProviderEnvironment = identityProvider.getAutobahnIdentityProviderEnvironment();
        if (!identityProviderEnvironment.equals(env)) {
            String errorMessage = String.format("Your Producer SDK environment %s " +
                            "doesn't match with the Identity Provider environment %s. Both MUST be the same",
                    env, identityProviderEnvironment);
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
