package com.melvivik.ed.pi.token;

/**
 * Stand-in for the identity service client's key store proxy. The stand-in authenticator needs
 * no keys, so it keeps nothing of the token service it is made for.
 */
public class JWKSStoreProxy {

    public JWKSStoreProxy(String url, int cacheMillis, int timeoutMillis) {
    }
}
