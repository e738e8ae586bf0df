/*
 * Sample receiver that logs each message's metadata and reports every message as fully processed.
 * On an error it logs the throwable and stores the error text in a system property, then returns
 * so listening continues.
 */
package com.melvivik.autobahn.consumersdk.sample;

import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.consumersdk.AutobahnReceiver;
import com.melvivik.autobahn.consumersdk.worker.AutobahnConsumer;

/**
 * Simple implementation of the AutobahnReceiver interface. Simply logs the Autobahn records.
 */
public class LoggingAutobahnReceiver implements AutobahnReceiver {
	/**
	 * The logger category is AutobahnConsumer, so these entries appear under that class's name.
	 */
	static private final AutobahnLogger logger =
			AutobahnLogger.getLogger(AutobahnConsumer.class);
	
	@Override
	public boolean messageReceived(final String threadId, final String queue, final AutobahnMessage message) {

		logger.info("Message:" + message.getAutobahnMetadata());

		// Returning true marks the message complete, so it is not retried.
		return true;
	}

	@Override
	public void handleException(final String threadId, final String queueName, final Throwable e) {

		// Passing the throwable keeps its stack trace in the log.
		logger.error("Could not receive messages from: " + queueName + " for threadId: " + threadId, e);


        // record the last exception message as a system property
        System.setProperty("com.melvivik.autobahn.consumersdk.sample.exception", String.valueOf(e.getMessage()));
	}
}
