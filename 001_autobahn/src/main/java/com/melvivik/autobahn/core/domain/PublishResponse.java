package com.melvivik.autobahn.core.domain;

import com.melvivik.autobahn.common.exception.PublishException;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Response object providing information about the published message
 */
public class PublishResponse {
    /**
     * A null exception means the message was accepted for publishing. A rejected message gets an
     * exception and a future that yields false.
     */
    private PublishRequest request;
    private Future<Boolean> future;
    private PublishException exception;

    /**
     * Leaves every field null, so toString and getTrackingId then throw NullPointerException.
     */
    public PublishResponse () {}

    public PublishResponse(PublishRequest publishRequest, Future<Boolean> responseFuture) {
       this.request = publishRequest;
       this.future = responseFuture;
    }

    public PublishRequest getRequest() {
        return this.request;
    }

    public Future<Boolean> getFuture() {
        return this.future;
    }

    public PublishException getException() {
        return this.exception;
    }

    public void setException(PublishException exception) {
        this.exception = exception;
    }

    /**
     * Convenience method to get tracking ID of the Autobahn message that was
     * published for this response to this particular result.
     */
    public UUID getTrackingId() {
        // Throws NullPointerException if the request, message or metadata is missing.
        return getRequest().getMessage().getAutobahnMetadata().getTrackingId();
    }

    @Override
    public String toString() {
        return "PublishResponse [request=" + request.toString() + ", future=" + future.toString() +
                ", exception=" + exception + "]";
    }

}
