package com.melvivik.autobahn.common.sdk.auth.impl;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderNetworkException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.pearsonlibv2.utils.ThreadUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Adapts an AutobahnIdentityProvider to the interface used by the AWS SDK (AWSCredentialsProvider).
 *
 */
public class AutobahnAWSCredentialsProvider implements AWSCredentialsProvider {

    private static final AutobahnLogger logger = AutobahnLogger.getLogger(AutobahnAWSCredentialsProvider.class);

    private final AutobahnIdentityProvider idProvider;
    private final AtomicBoolean isCredsRefreshing = new AtomicBoolean(false);
    private long lastUpdateTime = 0;

    public AutobahnAWSCredentialsProvider(AutobahnIdentityProvider idProvider) {
        this.idProvider = idProvider;
    }

    /**
     *
     * When AWS SDK needs to obtain credentials for use with an AWS client, it will call this method.
     *
     * @return
     */
    @Override
    public AWSCredentials getCredentials() {
        // Refresh only when the provider reports the auth as expired. After that, whatever the
        // provider holds now is returned.
        if (!idProvider.isAuthCurrent()) {
            refresh();
        }

        try {
            return idProvider.getAuthObject().getAWSCredentials();
        } catch (AutobahnIdentityProviderException e) {
            // The checked exception is wrapped because AWSCredentialsProvider.getCredentials
            // declares no checked exceptions.
            throw new RuntimeException("Could not validate credentials.", e);
        }
    }

    /**
     * When AWS SDK determines that the credentials that the AWSCredentialsProvider returned should be updated, it
     * calls this method.
     */
    @Override
    public void refresh() {
        // Polls every 15 ms while the flag shows another refresh in progress. The flag is checked
        // and set in one step, so only one thread refreshes at a time.
        while (!isCredsRefreshing.compareAndSet(false, true)) {
            logger.trace("Another thread is currently refreshing creds; waiting for it to finish.");
            ThreadUtils.sleep(15L);
        }

        try {
            long now = new Date().getTime();
            // Skips the refresh when auth is current and the last refresh finished under 15000 ms
            // (15 s) ago. Threads that waited above then reuse the work just done.
            if (idProvider.isAuthCurrent() && (now - lastUpdateTime) < 15000) {
                logger.debug("This refresh credentials method was just called a moment ago; so it should already be " +
                        "up to date; not refreshing again.");
                return;
            }

            boolean firstRefresh = true;
            // forceNewAuthObject always runs at least once, then repeats until isAuthCurrent is
            // true. Network failures retry every 1 s with no limit. Any other provider error ends
            // the loop.
            while (firstRefresh || !idProvider.isAuthCurrent()) {
                try {
                    idProvider.forceNewAuthObject();
                    firstRefresh = false;
                } catch (AutobahnIdentityProviderNetworkException e) {
                    logger.warn("Warning: Could not authenticate due to either PI service or Admin Service being unreachable. " +
                            "This is likely a transient problem. This will be retried indefinitely so that the application " +
                            "using this SDK will immediately return to normal processing upon resolution of the network/service " +
                            "issue.", e);
                    ThreadUtils.sleep(1000L);
                } catch (AutobahnIdentityProviderException e) {
                    throw new RuntimeException("Could not validate credentials. Please check the enviornment and credential values.", e);
                }
            }
            // Set only after a successful refresh, so a failed one does not start the 15 s window.
            lastUpdateTime = new Date().getTime();
        } finally {
            // Cleared on every exit, including the early return and thrown exceptions, so waiting
            // threads can go on.
            isCredsRefreshing.set(false);
        }
    }

    public AutobahnIdentityProvider getIdProvider() {
        return idProvider;
    }
}
