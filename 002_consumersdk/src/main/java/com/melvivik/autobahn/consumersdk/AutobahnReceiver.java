package com.melvivik.autobahn.consumersdk;

import com.melvivik.autobahn.common.domain.AutobahnMessage;

/**
 * Interface that should be implemented to register with the AutobahnConsumer and handle Autobahn
 * messages once received.
 */
public interface AutobahnReceiver {
	/**
	 * Handle the Autobahn message.
	 *
	 * @param threadId
	 *            The thread ID name of the Autobahn listening thread.
	 * @param queue
	 *            The SQS queue.
	 * @param autobahnMessage
	 *            The Autobahn message.
	 * @return true if the message processing is complete; false if the operation should be retried
	 *         in the future.
	 */
	boolean messageReceived(String threadId, String queue, AutobahnMessage autobahnMessage);

	/**
	 * Handle an exception encountered when listening to Autobahn records. The default
	 * implementation should be to write this to a log file, alert, and take action to
	 * ensure that the listening thread does not die. Returning from this method will cause
	 * the listening thread to continue processing. If this is not desired behavior i.e. if
	 * data needs to be preserved, the Autobahn records will still be available but need to
	 * be manually dealt with, the method should not return. A decision will need to be made
	 * on whether it should fail fast and force the thread to die by adding a System.exit command
	 * or simply sleep for a while. Such a sleep may be desired if data is being fed into a feed
	 * and loss would be preferred over loss of application functionality.
	 *
	 * @param threadId
	 *            The thread ID name of the Autobahn listening thread.
	 * @param queueName
	 *            The SQS queue.
	 * @param e
	 *            An exception.
	 */
	void handleException(String threadId, String queueName, Throwable e);
}
