package com.melvivik.ed.pi.token;

/**
 * Stand-in for the identity service client's key store proxy. The stand-in authenticator needs
 * no keys, so this only marks which token service it was made for.
 */
public class JWKSStoreProxy {

    private final String url;

    public JWKSStoreProxy(String url, int cacheMillis, int timeoutMillis) {
        this.url = url;
    }
}
