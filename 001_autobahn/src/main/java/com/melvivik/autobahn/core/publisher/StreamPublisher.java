package com.melvivik.autobahn.core.publisher;

import com.melvivik.autobahn.core.domain.PublishRequest;
import com.melvivik.autobahn.core.domain.PublishResponse;

import java.util.List;

/**
 * Works on PublishRequest rather than AutobahnMessage. The list form is preferred, and its list
 * must not contain null entries.
 */
public interface StreamPublisher {

    /**
     * @param request      request to publish
     * @return PublishResponse response containing either metadata detailing where
     * the message was published, or details on the Exception
     * @deprecated use List<PublishResponse> publish(List<PublishRequest> request) instead.
     */
    @Deprecated
    PublishResponse publish(PublishRequest request);

    /**
     * @param publishRequests List of messages to publish - this list must not have NULLs
     * @return List of responses indicating success or the cause of failure
     */
    List<PublishResponse> publish(List<PublishRequest> publishRequests);
    
    /**
     * Declares no checked exception, so failures here surface only as unchecked exceptions.
     */
    void shutdown();
}
