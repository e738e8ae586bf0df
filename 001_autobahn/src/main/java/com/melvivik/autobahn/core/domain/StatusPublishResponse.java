/*
 * Pairs a StatusPublishRequest with the PublishException raised for it. When the one-argument
 * constructor is used, the exception stays null.
 */
package com.melvivik.autobahn.core.domain;

import com.melvivik.autobahn.common.exception.PublishException;

public class StatusPublishResponse {
    private StatusPublishRequest request;
    private PublishException exception;

    public StatusPublishResponse(StatusPublishRequest request, PublishException exception) {
        this.request = request;
        this.exception = exception;
    }

    public StatusPublishResponse(StatusPublishRequest request) {
        this.request = request;
    }

    public StatusPublishRequest getRequest() {
        return request;
    }

    public PublishException getException() {
        return exception;
    }
}
