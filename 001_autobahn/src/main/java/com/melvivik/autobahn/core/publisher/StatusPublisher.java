package com.melvivik.autobahn.core.publisher;

import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.domain.StatusAction;
import com.melvivik.autobahn.common.domain.StatusResult;
import com.melvivik.autobahn.common.domain.aurora.Status;
import com.melvivik.autobahn.core.domain.StatusPublishResponse;

/**
 * Publishes status records. The two metadata overloads differ only by systemUsernameOverride. In
 * AutobahnStatusPublisher the shorter form passes null, which keeps the username from the
 * metadata, and null optional strings are left out of the status attributes rather than sent
 * empty. That implementation reports failures inside StatusPublishResponse instead of throwing.
 */
public interface StatusPublisher {

    /**
     * @param status message to publish
     * @return PublishResponse response containing either metadata detailing where
     * the message was published, or details on the Exception
     */
    StatusPublishResponse publishStatus(Status status);
    
    /**
     * @param metadata metadata for the message
     * @param statusResult result of the action of a message
     * @param action action type for publishing
     * @param appVersion application version that consumed the message
     * @param systemCode system code of the application that consumed the message
     * @param ipAddress ip address of the consumer(autobahn) 
     * @param errorMessage error message returned by the consumed application
     * @param queueName name of the queue 
     * @param s3Path path of the s3 bucket for input/export messaging
     * @return PublishResponse response containing either metadata detailing where
     *         the message was published, or details on the Exception
     */
    StatusPublishResponse publishStatus(AutobahnMetadata metadata, StatusResult statusResult, StatusAction action, String appVersion, String systemCode, String ipAddress, String errorMessage, String queueName, String s3Path);
    
    /**
     * @param metadata metadata for the message
     * @param statusResult result of the action of a message
     * @param action action type for publishing
     * @param appVersion application version that consumed the message
     * @param systemCode system code of the application that consumed the message
     * @param ipAddress ip address of the consumer(autobahn) 
     * @param errorMessage error message returned by the consumed application
     * @param queueName name of the queue 
     * @param s3Path path of the s3 bucket for input/export messaging
     * @param systemUsernameOverride username that replaces the system username of the status when not empty
     * @return PublishResponse response containing either metadata detailing where
     *         the message was published, or details on the Exception
     */
    StatusPublishResponse publishStatus(AutobahnMetadata metadata, StatusResult statusResult, StatusAction action, String appVersion, String systemCode, String ipAddress, String errorMessage, String queueName, String s3Path, String systemUsernameOverride);
}
