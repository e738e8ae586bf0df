/*
 * Wraps one AutobahnMessage so it can pass through validation and the stream publisher as a
 * request, and shows that message in toString.
 */
package com.melvivik.autobahn.core.domain;

import com.melvivik.autobahn.common.domain.AutobahnMessage;

/**
 * Request object for the Publisher
 */
public class PublishRequest {
    private AutobahnMessage autobahnMessage;

    public PublishRequest(AutobahnMessage autobahnMessage) {
        this.autobahnMessage = autobahnMessage;
    }

    public AutobahnMessage getMessage() {
        return this.autobahnMessage;
    }

    @Override
    public String toString() {
        return "PublishRequest [autobahnMessage=" + autobahnMessage + "]";
    }
}
