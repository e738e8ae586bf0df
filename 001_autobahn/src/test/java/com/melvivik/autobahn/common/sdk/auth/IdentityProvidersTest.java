/*
 * Checks the identity providers. PiAutobahnIdentityProvider fetches a token and keys, caches them
 * and refreshes them on demand, and it keeps a refused login apart from a server failure.
 * AutobahnAWSCredentialsProvider hands the provider's keys on as AWS session credentials, and
 * FileAutobahnIdentityProvider reads keys from the default credential chain.
 */
package com.melvivik.autobahn.common.sdk.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderNetworkException;
import com.melvivik.autobahn.common.sdk.auth.impl.AutobahnAWSCredentialsProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.FileAutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.keys.response.ClientKeyResponse;
import com.melvivik.autobahn.stubs.StandInServices;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IdentityProvidersTest {

    @BeforeAll
    static void services() throws Exception {
        StandInServices.shared(new File(".."));
    }

    @Test
    void piProviderGetsATokenAndKeysAndReusesThemWhileCurrent() throws Exception {
        PiAutobahnIdentityProvider provider = new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV);
        // A new provider holds nothing yet, so it is not current, and asking for the system code
        // before any keys are fetched throws.
        assertFalse(provider.isAuthCurrent());
        assertThrows(AutobahnIdentityProviderException.class, provider::getSystemCode);

        // The first call fetches the keys, and after it the provider is current.
        ClientKeyResponse keys = provider.getAuthObject();

        assertTrue(provider.isAuthCurrent());
        // While the keys are current, a second call returns the very same object instead of
        // fetching again.
        assertSame(keys, provider.getAuthObject());
        assertEquals("SAMPLE-SYSTEM", provider.getSystemCode());
        assertInstanceOf(BasicSessionCredentials.class, keys.getAWSCredentials());
        // Two token reads in a row are expected to give equal values.
        assertEquals(provider.getPiToken(), provider.getPiToken());
        // forceNewAuthObject skips the cache and is expected to return a new object even while the
        // old one is still current.
        assertNotSame(keys, provider.forceNewAuthObject());
    }

    @Test
    void wrongPasswordIsRefusedAndAServerErrorIsANetworkProblem() throws Exception {
        PiAutobahnIdentityProvider refused = new PiAutobahnIdentityProvider("sample-user", "wrong", Environment.DEV);
        AutobahnIdentityProviderException wrongPassword = assertThrows(AutobahnIdentityProviderException.class, refused::getAuthObject);
        // A wrong password must raise the base exception and not its network subclass, so callers
        // can tell a refusal from an outage. The failed attempt also leaves the provider not
        // current.
        assertFalse(wrongPassword instanceof AutobahnIdentityProviderNetworkException);
        assertFalse(refused.isAuthCurrent());

        // Port 0 lets the system pick a free port. Every path answers 503 with a JSON body, and
        // the provider is expected to report that as a network exception.
        HttpServer down = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        down.createContext("/", exchange -> {
            byte[] body = "{\"message\":\"Service unavailable\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        // The old pi.url is saved and put back in finally, so later tests point at the working
        // token service again. The provider built inside the try is expected to use the overridden
        // value.
        String piUrl = System.getProperty("pi.url");
        try {
            System.setProperty("pi.url", "http://localhost:" + down.getAddress().getPort() + "/tokens");
            PiAutobahnIdentityProvider unreachable = new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV);
            assertThrows(AutobahnIdentityProviderNetworkException.class, unreachable::getAuthObject);
        } finally {
            System.setProperty("pi.url", piUrl);
            down.stop(0);
        }
    }

    @Test
    void credentialsProviderRefreshesAndHandsOnTheServiceKeys() throws Exception {
        PiAutobahnIdentityProvider provider = new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV);

        // Asking for credentials is expected to fetch the keys through the Pi provider, which is
        // why that provider is current afterwards.
        AWSCredentials credentials = new AutobahnAWSCredentialsProvider(provider).getCredentials();

        assertTrue(provider.isAuthCurrent());
        assertEquals(provider.getAuthObject().getKey(), credentials.getAWSAccessKeyId());
        // The cast holds only because the credentials are session credentials, which carry the
        // session token as well as the key id.
        assertEquals(provider.getAuthObject().getSessionToken(), ((BasicSessionCredentials) credentials).getSessionToken());
    }

    @Test
    void fileProviderReadsTheDefaultCredentialChain() throws Exception {
        FileAutobahnIdentityProvider provider = new FileAutobahnIdentityProvider(Environment.INT);

        // The key id is expected to be the one found in the default credential chain of the test
        // environment.
        assertEquals("standin-key", provider.forceNewAuthObject().getAWSCredentials().getAWSAccessKeyId());
        assertEquals(Environment.INT, provider.getAutobahnIdentityProviderEnvironment());
    }
}
