/*
 * Validates an identity provider before use, reads the SDK version from a packaged properties
 * file, and holds a JVM-wide client version. A null provider is rejected, and a provider whose
 * auth is not current gets one refresh attempt. If that refresh fails, the error is wrapped in an
 * InitializationException that keeps the cause. The version lookup falls back to a fixed label
 * when the file is absent, unreadable, or lacks a version key. The client version is static and
 * stays null until setClientVersion is called.
 */
package com.melvivik.autobahn.consumersdk.Utils;

import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConsumerHelper {

    private static final AutobahnLogger logger = AutobahnLogger.getLogger(ConsumerHelper.class);
    /**
     * Shared by every caller in the JVM; the last value set wins.
     */
    private static String clientVersion;

    /** checks if identity provider is valid
     *
     * @param identityProvider - an autobahn identity provider
     * @throws InitializationException - if received an invalid identity provider
     */
    public void checkIdentityProviderStatus(AutobahnIdentityProvider identityProvider) throws InitializationException {
        if (identityProvider != null) {
            // A current auth object is left as is; only a stale one triggers forceNewAuthObject.
            if (!identityProvider.isAuthCurrent()) {
                try {
                    identityProvider.forceNewAuthObject();
                } catch (AutobahnIdentityProviderException autobahnIdentityProviderException) {
                    logger.debug(autobahnIdentityProviderException.getMessage());
                    throw new InitializationException("Failed to validate the identity provider. : " + autobahnIdentityProviderException.getMessage(), autobahnIdentityProviderException);
                }
            }
        } else {
            throw new InitializationException("Please send a valid identity provider.");
        }
    }

    public static String getSDKVersion() {
        String version = null;
        String defaultVersion = "Consumer SDK unknown version";

            Properties properties = new Properties();
            // The stream is null when the SDK is not running from its Maven-built jar, for example
            // from an IDE build, which leads to the default label.
            InputStream inputStream = ConsumerHelper.class.getResourceAsStream("/META-INF/maven/com.melvivik.autobahn/autobahn-consumer-sdk/pom.properties");
            if (inputStream != null) {
                // Try-with-resources closes the stream even when load throws, and an IOException
                // returns the default label at once.
                try (InputStream in = inputStream) {
					properties.load(in);
				} catch (IOException e) {
					return defaultVersion;
				}
                
                // An existing file without a version entry still yields the default label, so the
                // result is never null.
                version = properties.getProperty("version", defaultVersion);
            } else {
                version = defaultVersion;
            }
           
        return version;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static void setClientVersion(String clientVersion) {
        ConsumerHelper.clientVersion = clientVersion;
    }
}
