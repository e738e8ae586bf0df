/*
 * Holds the schema service endpoint and HTTP protocol, rejecting either one when it is null at
 * construction, plus an identity provider that is attached later through its setter.
 */
package com.melvivik.autobahn.common.service;

import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;

public class ServiceConfig {

    private static final AutobahnLogger LOG = AutobahnLogger.getLogger(ServiceConfig.class);

    private final String baseSchemaUrl;
    private final String httpProtocol;
    /**
     * Unlike the two strings, this is neither final nor set by the constructor, so it stays null
     * until setAutobahnIdentityProvider runs.
     */
    private PiAutobahnIdentityProvider autobahnIdentityProvider;

    public ServiceConfig(String baseSchemaUrl, String httpProtocol) {
        this.baseSchemaUrl = baseSchemaUrl;
        this.httpProtocol = httpProtocol;
        init();
    }


    private void init() {
        // The endpoint is checked first, so when both values are null only its message is logged
        // and thrown as the IllegalArgumentException.
        if (baseSchemaUrl == null){
            String error = "Could not read the service API endpoint.";
            LOG.error(error);
            throw new IllegalArgumentException(error);
        }

        if (httpProtocol == null){
            String error = "Could not read the http protocol.";
            LOG.error(error);
            throw new IllegalArgumentException(error);
        }

    }

    public String getBaseSchemaUrl() {
        return baseSchemaUrl;
    }

    public String getHttpProtocol() {
        return httpProtocol;
    }

    public PiAutobahnIdentityProvider getAutobahnIdentityProvider() {
        return autobahnIdentityProvider;
    }

    public void setAutobahnIdentityProvider(PiAutobahnIdentityProvider autobahnIdentityProvider) {
        this.autobahnIdentityProvider = autobahnIdentityProvider;
    }
}
