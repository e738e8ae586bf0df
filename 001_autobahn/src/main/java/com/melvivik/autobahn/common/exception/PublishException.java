/*
 * Checked exception for publish failures. Neither constructor sets the tracking id, so it stays
 * null until setTrackingId is called.
 */
package com.melvivik.autobahn.common.exception;

import java.util.UUID;

public class PublishException extends Exception {

    private static final long serialVersionUID = 1L;
    private UUID trackingId;

    public PublishException(String message) {
        super(message);
    }

    public PublishException(String message, Exception e) {
        super(message, e);
    }

    public UUID getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(UUID trackingId) {
        this.trackingId = trackingId;
    }

}
