package com.melvivik.autobahn.consumersdk.worker;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.consumersdk.AutobahnReceiver;
import com.melvivik.autobahn.consumersdk.Utils.ConsumerHelper;
import com.melvivik.autobahn.consumersdk.listener.ListenerThread;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AutobahnConsumer is the main entry point into starting and stopping Autobahn listeners. Usage
 * notes:
 * <ul>
 * <li>AutobahnConsumer should be a singleton. Consider using the AutobahnConsumerFactory class to
 * get an instance.</li>
 * <li>Multiple listeners may be started using a single AutobahnConsumer instance.</li>
 * <li>Listeners must have unique thread IDs.</li>
 * </ul>
 */
public class AutobahnConsumer {

	private static final AutobahnLogger logger = AutobahnLogger.getLogger(ConsumerHelper.class);

	/**
	 * Static, so thread IDs must be unique across every AutobahnConsumer in the JVM, not just
	 * within this instance.
	 */
	private static ConcurrentHashMap<String, ListenerThread> threadMap = new ConcurrentHashMap<>();

	private Environment env;
	private AutobahnIdentityProvider identityProvider;

	private final OperationalType type;
	private ConsumerHelper consumerHelper;

	/**
	 * AutobahnConsumer constructor.
	 *
	 * @param type
	 *            Whether or not the AutobahnConsumer is operational.
	 * @param env
	 *            The Autobahn environment INT,STG,PRD
	 * @param identityProvider
	 *            An identityProvider implementation for authenticating with Autobahn.
	 */
	AutobahnConsumer(final OperationalType type, final Environment env,
                     final AutobahnIdentityProvider identityProvider) throws InitializationException{

		consumerHelper = new ConsumerHelper();
		this.type = type;
		this.env = env;
		this.identityProvider = identityProvider;

		//sanity check for identity provider
		consumerHelper.checkIdentityProviderStatus(identityProvider);
        // Runs after the provider check, which throws on a null provider before this dereferences
        // it.
        sdkAndIdentityProviderEnvironmentMatches();
		try {
			// The system code becomes the logger service name. If it cannot be read, only a
			// warning is logged and construction still succeeds.
			System.setProperty("com.melvivik.autobahn.logger.serviceName",identityProvider.getSystemCode());
		} catch (AutobahnIdentityProviderException e){
			logger.warn("Could not get systemCode from the identity provider to set to MDC logger. Continuing without this set.",e);
		}
	}
	/**
	 * Start an Autobahn listening thread.
	 *
	 * @param threadId
	 *            A unique name for the listening thread.
	 * @param queueName
	 *            The queue to listen to.
	 * @param messageReceiver
	 *            The receiver implemented by the user.
	 * @param pollFrequency
	 *            The time between calls to the SQSClient for new messages.
	 * @throws InitializationException
	 *             If anything goes wrong during listener initialization.
	 */
	public void startNewListener(final String threadId, final String queueName,
			final AutobahnReceiver messageReceiver, final long pollFrequency)
					throws InitializationException {

		// A duplicate ID raises IllegalArgumentException, not the declared
		// InitializationException.
		if (threadMap.containsKey(threadId)) {
			throw new IllegalArgumentException("Thread ID: " + threadId
					+ ", already exists. ThreadIds must be unique.");
		}
		ListenerThread t;
		// NON_OPERATIONAL accepts any provider. The operational thread needs a provider whose name
		// contains PiAutobahnIdentityProvider.
		if (this.getType().equals(OperationalType.NON_OPERATIONAL)) {
			t = new NoOpListenerThread(threadId, queueName, messageReceiver, pollFrequency,identityProvider);
		} else {
			if (identityProvider.getAutobahnIdentityProviderName().contains("PiAutobahnIdentityProvider")) {
				t = new AutobahnListenerThread(env, threadId, queueName, messageReceiver,
						pollFrequency,identityProvider);
			} else {
				throw new InitializationException("You must use the PiAutobahnIdentityProvider when calling the operational implementation.");
			}
		}
		// The thread is registered only after start returns, so a failed start leaves nothing in
		// the map.
		t.start();
		threadMap.put(threadId, t);
	}

	/**
	 * Stop a listening thread from processing.
	 *
	 * @param threadId
	 *            The thread ID of the listener to stop from processing.
	 */
	public void stopListener(final String threadId) {
		// An unknown ID is ignored. For AutobahnListenerThread this call blocks until its poll
		// loop has exited.
		final ListenerThread t = threadMap.get(threadId);
		if (t != null) {
			t.stopListening();
		}
		threadMap.remove(threadId);
	}

	/**
	 * Stop all listener threads started by this AutobahnConsumer up. This is intended for use when a
	 * gentle shut down is desired. When possible, consider using an abrupt shut down by calling
	 * relevant kill methods on the use class (such as System.exit or some equivalent).
	 */
	public void stopAllListeners() {
		// ConcurrentHashMap enumerations tolerate removal during iteration. Removal is by thread
		// name, so it relies on the name equalling the map key.
		final Enumeration<ListenerThread> e = threadMap.elements();
		while (e.hasMoreElements()) {
			final ListenerThread t = e.nextElement();
			t.stopListening();
			threadMap.remove(t.getName());
		}
	}

	/**
	 * Check if a thread is currently listening i.e. has not been stopped.
	 *
	 * @param threadId
	 *            The thread ID of the thread to check.
	 * @return True if the thread is currently active. False if the thread is stopped or it is not
	 *         found.
	 */
	public boolean isListening(final String threadId) {
		final ListenerThread t = threadMap.get(threadId);
		if (t != null) {
			return t.isRunning();
		} else {
			return false;
		}
	}
	public OperationalType getType(){
		return this.type;
	}

	/**
	 * Throws IllegalArgumentException if both pieces of evidence do not match.
	 */
	private void sdkAndIdentityProviderEnvironmentMatches(){
		// A mismatch throws IllegalArgumentException, which callers catching only
		// InitializationException will not see.
		final Environment identityProviderEnvironment = identityProvider.getAutobahnIdentityProviderEnvironment();
		if(!identityProviderEnvironment.equals(env)){
			final String errorMessage = String.format(
					"Your Consumer SDK environment %s doesn't match with the Identity Provider environment %s. Both MUST be the same",
					env,
					identityProviderEnvironment);
			logger.error(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
	}
}
