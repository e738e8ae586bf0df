package com.melvivik.autobahn.core.domain;

import com.melvivik.autobahn.common.exception.PublishException;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Response object providing information about the published message
 * in relation to Kinesis
 */
public class KinesisPublishResponse extends PublishResponse {

    /**
     * These fields shadow the ones in PublishResponse, which stay null in this class. Every
     * accessor is overridden, so callers only ever see these fields.
     */
    private PublishRequest request;
    private Future<Boolean> future;
    private PublishException exception;


    /**
     * Keeps the future as given. The exception starts null and is set only through setException.
     */
    public KinesisPublishResponse(PublishRequest publishRequest, KinesisResponseFuture responseFuture) {
       this.request = publishRequest;
       this.future = responseFuture;
    }

    @Override
    public PublishRequest getRequest() {
        return this.request;
    }

    @Override
    public Future<Boolean> getFuture() {
        return this.future;
    }

    @Override
    public PublishException getException() {
        return this.exception;
    }

    @Override
    public void setException(PublishException exception) {
        this.exception = exception;
    }

    /**
     * Convenience method to get tracking ID of the Autobahn message that was
     * published for this response to this particular result.
     */
    @Override
    public UUID getTrackingId() {
        // Throws NullPointerException if the request, message or metadata is missing.
        return getRequest().getMessage().getAutobahnMetadata().getTrackingId();
    }

    @Override
    public String toString() {
        // Needs request and future to be set. The exception may be null and then prints as "null".
        return "PublishResponse [request=" + request.toString() + ", future=" + future.toString() +
                ", exception=" + exception + "]";
    }

}
