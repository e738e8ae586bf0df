package com.melvivik.ed.pi.authentication.authenticator;

import com.melvivik.ed.pi.token.JWKSStoreProxy;

/**
 * Stand-in for the identity service client's token authenticator, a sign-in service that is not
 * rebuilt here. It accepts the tokens the stand-in token service issues
 * ("stub.&lt;expiry in epoch seconds&gt;.&lt;id&gt;") while they are unexpired.
 */
public class TokenAuthenticator {

    public TokenAuthenticator(JWKSStoreProxy jwksStoreProxy) {
    }

    public boolean isValid(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !parts[0].equals("stub")) {
            return false;
        }
        try {
            return Long.parseLong(parts[1]) > System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
