package com.melvivik.autobahn.consumersdk.worker;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.StatusAction;
import com.melvivik.autobahn.common.domain.StatusResult;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.AutobahnAWSCredentialsProvider;
import com.melvivik.autobahn.consumersdk.AutobahnReceiver;
import com.melvivik.autobahn.consumersdk.Utils.ConsumerHelper;
import com.melvivik.autobahn.consumersdk.listener.ListenerThread;
import com.melvivik.autobahn.core.publisher.AutobahnStatusPublisher;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.core.publisher.StatusPublisher;
import com.melvivik.pearsonlibv2.utils.NetworkUtils;
import com.melvivik.pearsonlibv2.utils.ThreadUtils;

import java.util.List;

/**
 * Implements polling for messages that follow the Autobahn message standard format. Messages in the
 * queue that do not follow this standard will be deleted and an exception will be logged.
 * <p>
 * Alternative implementations can be written to conform with receiving messages not in the Autobahn
 * format. Such implementations should ensure that a proper logging format is followed to ensure
 * that exceptions can be gracefully handled. A mechanism (preferably with alerts) should be
 * implemented such that the log messages may be tracked and any failures may be responded to.
 */
class AutobahnListenerThread extends ListenerThread {

    private static final AutobahnLogger logger = AutobahnLogger.getLogger(AutobahnListenerThread.class);

    private String threadId;

    private String queueName;

    private AutobahnReceiver messageReceiver;

    private AmazonSQSClient amazonSQSClient;

    /**
     * Cleared by stopListening. The poll loop checks it between messages and between polls.
     */
    private volatile boolean keepRunning = true;

    /**
     * Starts true before the thread has run, and only run's finally block clears it.
     */
    private volatile boolean running = true;

    private long pollFrequency;

    private JsonParser jsonParser = new JsonParser();

    private StatusPublisher statusPublisher;

    private AutobahnIdentityProvider identityProvider;

    /**
     * This one limit serves three counts: attempts per message, attempts per delete, and
     * consecutive receive failures before warnings escalate to errors.
     */
    private static final int PROCESS_RETRIES = 3;

    /**
     * Looked up once per class load and sent with every status update.
     */
    private static final String consumerIpAddress = NetworkUtils.getLocalHostLANAddress();

    private String systemCode;

    /**
     * AutobahnListeningThread constructor.
     *
     * @param threadId        A unique name for the listening thread.
     * @param queueName       The SQS queue.
     * @param messageReceiver The AutobahnReceiver to handle messages.
     * @param pollFrequency   The frequency that the SQS queue is polled.
     */
    AutobahnListenerThread(final Environment environment, final String threadId, final String queueName, final AutobahnReceiver messageReceiver,
                           final long pollFrequency, final AutobahnIdentityProvider autobahnIdentityProvider) {

        this.messageReceiver = messageReceiver;

        // trim whitespaces that may have been accidentally added
        this.queueName = queueName.trim();
        this.threadId = threadId;
        this.pollFrequency = pollFrequency;
        this.identityProvider = autobahnIdentityProvider;
        // The status publisher is built on the caller's thread. The SQS client is built later, on
        // the listener thread, in initRun.
        CoreConfig.buildConfig(identityProvider);
        this.statusPublisher = new AutobahnStatusPublisher();
    }

    /**
     * A null auth object or a provider error throws a RuntimeException, which ends the thread
     * through run's catch before any polling starts.
     */
    private void initRun() {
        logger.info("Starting listening thread: " + threadId + " on queue: " + queueName);
        // Renaming the thread to its ID keeps its name equal to the key AutobahnConsumer removes
        // it by.
        Thread.currentThread().setName(threadId);

        try {
            if (identityProvider.getAuthObject() == null) {
                throw new RuntimeException("Could not start new thread due to invalid credentials.");
            } else {
                systemCode = identityProvider.getSystemCode();
            }
        } catch (AutobahnIdentityProviderException e) {
            throw new RuntimeException("Could not start new thread due to invalid credentials.", e);
        }

        // The region is fixed to us-east-1 whatever the environment. Credentials come from the
        // identity provider.
        AmazonSQSClientBuilder clientBuilder = AmazonSQSClientBuilder.standard();
        clientBuilder = clientBuilder
                .withCredentials(new AutobahnAWSCredentialsProvider(identityProvider))
                .withRegion(Regions.US_EAST_1);
        this.amazonSQSClient = (AmazonSQSClient) clientBuilder.build();
    }

    /**
     * Poll the SQS Queue for messages until the thread is asked to stop, sleeping for the
     * configured poll frequency between polls.
     */
    @Override
    public void run() {
        // CHECKSTYLE:OFF - logging requires string concat
        final String startOfPollMessage = "Start of poll for thread: " + threadId + " on queue: " + queueName;
        final String endOfPollMessage = "End of poll for thread: " + threadId + " on queue: " + queueName;
        // CHECKSTYLE:ON
        try {
            initRun();
            int errorCount = 0;
            while (this.keepRunning) {
                logger.trace(startOfPollMessage);
                final ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(this.queueName);
                // 10 is the most messages SQS returns in one receive call.
                receiveMessageRequest.setMaxNumberOfMessages(10);

                try {
                    final List<Message> messages = this.amazonSQSClient.receiveMessage(receiveMessageRequest).getMessages();
                    if (!messages.isEmpty()) {
                        for (final Message message : messages) {
                            // handle each message on the body
                            processMessage(message);
                            // A stop takes effect between messages. Messages already received but
                            // not deleted return to the queue once their visibility timeout
                            // passes.
                            if (!this.keepRunning) {
                                // escape early if the keepRunning flag is flipped.
                                break;
                            }
                        }
                    } else {
                        logger.trace("Empty Response");
                    }
                    // reset error count after successful AWS call
                    errorCount = 0;
                } catch (AmazonClientException e) {
                    logger.warn("Could not read from Autobahn, will retry. Queue: " + this.queueName, e);
                    // errorCount counts consecutive failed receives. From the fourth failure on,
                    // each one logs at error level, and polling never gives up.
                    if(++errorCount > PROCESS_RETRIES) {
                        logger.error("Cannot process messages from the consumer queue: " + this.queueName + ". This issue is probably due to an AWS outage, and process will be continuously retried until AWS is back in service.", e);
                    }
                }
                logger.trace(endOfPollMessage);
                // Zero means poll again at once, with no sleep.
                if (this.pollFrequency != 0L) {
                    ThreadUtils.sleep(pollFrequency);
                }
            }
        } catch (Exception e) {
            // Receive errors are caught inside the loop, so only other exceptions, such as a
            // refused start in initRun, end the thread here.
            logger.error("Thread failed with id: " + Thread.currentThread().getName(), e);
        } finally {
            // The SQS client is released and running cleared on every exit path, so that a
            // waiting stopListening can return.
            if (this.amazonSQSClient != null) {
                this.amazonSQSClient.shutdown();
            }
            this.running = false;
        }
    }

    /**
     * Format an Autobahn Message into an AutobahnMessage and handle with the registered
     * receiver
     *
     * @param message the message from AWS SQS
     */
    void processMessage(final Message message) {
        // Declared outside the loop so the last catch can still report status for a message that
        // parsed before failing.
        AutobahnMessage autobahnMessage = null;
        // Up to 3 attempts. Only an exception thrown to the outer catch leads to another attempt.
        // A receiver returning false or throwing ends processing without a retry.
        for (int attempt = 1; attempt <= PROCESS_RETRIES; attempt++) {
            try {
                String finalMessage = message.getBody();
                // Anything shorter than 2 characters cannot hold a JSON object such as "{}". It is
                // deleted without reaching the receiver.
                if(finalMessage == null || finalMessage.length() < 2) {
                    // All actual data payloads should at least have { } and be at least 2 chars;
                    // if we have a message like this, we know it cannot be a valid Autobahn message.
                    logger.warn("Message was not in the expected Autobahn format. " + finalMessage +
                            " This shouldn't happen. Someone may have directly inserted bad data? Deleting message off of queue.");
                    //remove message from queue to ensure that bad data does not hinder processing
                    deleteMessageFromQueue(message, null);
                    return;
                } else if(finalMessage.substring(1).trim().startsWith("\"Type\"")) {
                    JsonObject messageJson = jsonParser.parse(finalMessage).getAsJsonObject();
                    finalMessage = messageJson.get("Message").getAsString();
                }
                try {
                    // A body that fails to parse is deleted here. The null result then also leads
                    // into the not-Autobahn branch below.
                    autobahnMessage = AutobahnMessage.createFromJson(finalMessage);
                } catch (Exception e) {
                    logger.warn("Message was not in the expected Autobahn format. Parsing Exception while processing Message { id:\""
                            + message.getMessageId() + "\" , body:\"" + message.getBody() + "\"} " +
                            "from: " + message.getMessageId() + "} " +
                            "from: " + this.queueName + " with: " + this.threadId +
                            ". The message will be deleted from the queue.", e);
                    //remove message from queue to ensure that bad data does not hinder processing
                    deleteMessageFromQueue(message, null);
                }
                // A message without metadata is treated as not Autobahn and deleted.
                if (autobahnMessage != null && autobahnMessage.getAutobahnMetadata() != null) {
                    final boolean success;
                    try {
                        // Receiver exceptions are not retried. The receiver handles the exception,
                        // ERROR status is published, and the message stays on the queue.
                        success = this.messageReceiver.messageReceived(this.threadId, this.queueName, autobahnMessage);
                    } catch (Exception e) {
                        String errorMessage = "Exception thrown by AutobahnReceiver while trying to receive a message from Autobahn.";
                        this.messageReceiver.handleException(this.threadId, this.queueName, e);
                        logger.error(errorMessage, autobahnMessage.getAutobahnMetadata(), e);
                        //  Log consumer ERROR
                        updateStatus(autobahnMessage, StatusResult.ERROR, errorMessage);
                        return;
                    }
                    // Only a true result deletes the message. On false, ERROR status is published
                    // and the message is redelivered after its visibility timeout.
                    if (success) {
                        // Log consumer SUCCESS
                        updateStatus(autobahnMessage, StatusResult.SUCCESS, "success");
                        // delete message from queue to ensure that you do not process it
                        deleteMessageFromQueue(message, String.valueOf(autobahnMessage.getAutobahnMetadata().getTrackingId()));
                    } else {
                        String errorMessage = "Warning: Message was not processed by Consumer SDK";
                        logger.warn(errorMessage, autobahnMessage.getAutobahnMetadata());
                        //  Log consumer ERROR
                        updateStatus(autobahnMessage, StatusResult.ERROR, errorMessage);
                    }
                } else {
                    logger.warn("Message was not in the expected Autobahn format. { id:\"" + message.getMessageId() + "\" , body:\"" + message.getBody() + "\"} " +
                            "from: " + message.getMessageId() + "} " +
                            "from: " + this.queueName + " with: " + this.threadId +
                            ". The message will be deleted from the queue.");
                    //remove message from queue to ensure that bad data does not hinder processing
                    deleteMessageFromQueue(message, null);
                }
                // Every handled outcome ends here, which stops the retry loop.
                return;
            } catch (Exception e) {
                // Exceptions reaching this point come from unwrapping the body or publishing
                // status. Attempts 1 and 2 log and retry; attempt 3 reports the failure.
                if (attempt < PROCESS_RETRIES) {
                    logger.info(String.format("Failed to process this message %s time, retrying", attempt));
                } else {
                    logger.error("Exception while reading Message { id:\"" + message.getMessageId() + "\" } "
                            + "from: " + this.queueName + " with: " + this.threadId, e);
                    if (autobahnMessage != null && autobahnMessage.getAutobahnMetadata() != null) {
                        //  Publish consumer ERROR
                        final String errorMessage = "Exception encountered while ingesting record into receiver.";
                        logger.error(errorMessage, autobahnMessage.getAutobahnMetadata(), e);
                        //  Log consumer ERROR
                        updateStatus(autobahnMessage, StatusResult.ERROR, errorMessage);
                    }
                    // After the last attempt the receiver is told, and the message stays on the
                    // queue unless it was already deleted.
                    this.messageReceiver.handleException(this.threadId, this.queueName, e);
                    // relieves the infinite polling of the same record
                    return;
                }
            }
        }
    }

    /**
     * Tries the delete up to 3 times and never throws, so an undeleted message is simply
     * redelivered. A null trackingId marks a non-Autobahn message and affects only the log text.
     */
    private void deleteMessageFromQueue(Message message, String trackingId) {
        // retry N attempts to delete message
        for (int attempt = 1; attempt <= PROCESS_RETRIES; attempt++) {
            try {
                final DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest(this.queueName, message.getReceiptHandle());
                this.amazonSQSClient.deleteMessage(deleteMessageRequest);
                return;
            } catch (Exception e) {
                if (attempt < PROCESS_RETRIES) {
                    if(trackingId != null) {
                        logger.info(String.format("Failed to delete message with trackingId %s from queue %s times, retrying.", trackingId, attempt));
                    } else {
                        logger.info(String.format("Failed to delete non autobahn message from queue %s times, retrying.", attempt));
                    }
                } else {
                    if(trackingId != null) {
                        logger.warn(String.format("Failed to delete message with trackingId %s from queue %s times, will not try again.", trackingId, PROCESS_RETRIES), e);
                    } else {
                        logger.info(String.format("Failed to delete non autobahn message from queue %s times, retrying.", attempt));
                    }

                }
            }
        }
    }

    /**
     * Flip a flag to stop the listening thread from reading from the queue. A message may still be
     * in process when the call to stop listening occurs. This call will block until the currently
     * processed message is complete, or until this thread is forcefully killed.
     */
    @Override
    public void stopListening() {
        // Blocks the caller, checking running every 100 ms, until the poll loop exits.
        this.keepRunning = false;
        while (running) {
            logger.debug("Waiting for listener thread (" + threadId + ") to stop...");
            ThreadUtils.sleep(100);
        }
        logger.debug("Listener thread (" + threadId + ") has stopped cleanly.");
    }

    /**
     * @return The current status of the listening thread.
     */
    @Override
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Forward any consumer status messages to the status publisher.
     *
     * @param autobahnMessage - the message the status is about
     * @param executionStatus - success or error
     * @param logMessage      - relevant logging information
     */
    private void updateStatus(AutobahnMessage autobahnMessage, StatusResult executionStatus, String logMessage) {
        // Sends the version set by the factory and the systemCode read in initRun.
        this.statusPublisher.publishStatus(autobahnMessage.getAutobahnMetadata(), executionStatus, StatusAction.CONSUMER, ConsumerHelper.getClientVersion(), systemCode,
                consumerIpAddress, logMessage, this.queueName, null);
    }
}
