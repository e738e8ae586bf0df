package com.melvivik.autobahn.consumersdk.worker;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.consumersdk.Utils.ConsumerHelper;

/**
 * Factory for creating AutobahnConsumer instances. Only one Autobahn listening instance may exist
 * within a JVM. Get the singular instance preemptively as a best practice, or check for
 * initialization errors.
 */
public class AutobahnConsumerFactory {
	/**
	 * Created once by getInstance and then returned on every later call.
	 */
	private static AutobahnConsumer instance;
    private static final AutobahnLogger logger = AutobahnLogger.getLogger(AutobahnConsumerFactory.class);
    /**
     * Resolved once when the class loads. Snapshot builds have "SNAPSHOT" in this string.
     */
    private static String clientVersion = ConsumerHelper.getSDKVersion();

	/**
	 * Gets the singleton AutobahnConsumer instance within the JVM. There may only be one
	 * AutobahnConsumer within a JVM. If a new AutobahnConsumer is requested with a different value
	 * for the type parameter, an exception will be thrown. If this factory is called to create an
	 * instance with the same operational type parameter, the singular instance will be returned.
	 *
	 * @param type
	 *            Whether or not the listeners will be operational.
	 * @param env
	 *            The Autobahn environment INT,STG,PRD
	 * @param identityProvider
	 *            The identity provider used to authenticate with Autobahn.
	 * @return An AutobahnConsumer instance.
	 * @throws InitializationException
	 *             If called to generate an AutobahnConsumer with a different AutobahnConsumerType
	 *             than previously called.
	 */
	public static synchronized AutobahnConsumer getInstance(final OperationalType type,
                                               final Environment env, final AutobahnIdentityProvider identityProvider) throws InitializationException {
		if(instance == null) {

			// Snapshot builds may start only outside STG and PRD. The check uses the SDK's own
			// version.
			if ((env == Environment.STG || env == Environment.PRD) && clientVersion.contains("SNAPSHOT"))
				throw new InitializationException("Autobahn Snapshot SDKs cannot start up in STG or PRD. Please use a release version.");

			// If construction throws, instance stays null and a later call can try again.
			instance = new AutobahnConsumer(type, env, identityProvider);
			ConsumerHelper.setClientVersion(clientVersion);
			logger.info("The version of the Consumer SDK : " + clientVersion);
		} else {
			// Later calls ignore env and identityProvider and reject only a different type. For
			// example, asking for NON_OPERATIONAL after an operational consumer exists throws.
			if(!instance.getType().equals(type)) {
				throw new InitializationException("You have already created a " + instance.getType() +
                        " consumer, you cannot change the type to " + type);
			}
		}
		return instance;
	}
}
