package com.melvivik.autobahn.core.publisher;

import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.core.domain.PublishResponse;

import java.util.List;

/**
 * Publishes AutobahnMessage values. The single-message form is deprecated in favour of the list
 * form, whose list must not contain null entries.
 */
public interface Publisher {

    /**
     * @param message      message to publish
     * @return PublishResponse response containing either metadata detailing where
     * the message was published, or details on the Exception
     * @deprecated use List<PublishResponse> publish(List<AutobahnMessage> messages) instead.
     */
    @Deprecated
    PublishResponse publish(AutobahnMessage message);

    /**
     * @param messages List of messages to publish - this list must not have NULLs
     * @return List of responses indicating success or the cause of failure
     */
    List<PublishResponse> publish(List<AutobahnMessage> messages);
    
    /**
     * Declares no checked exception, so a failing shutdown can only surface as an unchecked
     * exception.
     */
    void shutdown();

    /**
     * Primes the schema registry cache with the schema of the specified messageSchemaName in the specified 
     * resourceName's metadata.
     * 
     * @param messageSchemaName the fully-qualified name of the system's schema for the specified event or entity resource
     * @param messageSchemaVersion the actual version you want cached
     * @param resourceName the name of the resource
     */
	void preCacheSchema(String messageSchemaName, String messageSchemaVersion, String resourceName) throws RuntimeException;
}
