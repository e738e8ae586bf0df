/*
 * Publishes status records to a Kinesis-backed status publisher and turns every failure into a
 * returned response instead of a thrown exception. The ten-argument publishStatus builds a Status
 * through populateStatus. It then hands that Status to publishStatus(Status), which wraps it in a
 * StatusPublishRequest and delegates to the StatusKinesisPublisher returned by getPublisher. The
 * nine-argument overload makes the same call with no username override. The constructor reads
 * CoreConfig, so CoreConfig.buildConfig must have run before this class is created.
 */
package com.melvivik.autobahn.core.publisher;

import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.domain.StatusAction;
import com.melvivik.autobahn.common.domain.StatusAttribute;
import com.melvivik.autobahn.common.domain.StatusBuilder;
import com.melvivik.autobahn.common.domain.StatusResult;
import com.melvivik.autobahn.common.domain.aurora.Status;
import com.melvivik.autobahn.common.domain.aurora.StatusAttributes;
import com.melvivik.autobahn.common.domain.aurora.StatusHistory;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.core.domain.StatusPublishRequest;
import com.melvivik.autobahn.core.domain.StatusPublishResponse;
import com.melvivik.autobahn.core.publisher.kinesis.StatusKinesisPublisher;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class AutobahnStatusPublisher implements StatusPublisher {

    private StatusKinesisPublisher publisher;
    private String statusKinesisStream;
    
    private static final String WARN_MESSAGE = "Failed to status message.";
    private static final AutobahnLogger logger = AutobahnLogger.getLogger(AutobahnStatusPublisher.class);

    /**
     * Calling this before CoreConfig.buildConfig makes getConfig throw a RuntimeException, so no
     * instance can be created.
     */
    public AutobahnStatusPublisher() {
    	this.statusKinesisStream = CoreConfig.getConfig().getDefaultStatusKinesisStream();
        this.publisher = new StatusKinesisPublisher();
    }

    @Override
    public StatusPublishResponse publishStatus(Status status) {
    	StatusPublishRequest request = new StatusPublishRequest(status);
        // Catching here means the caller always receives a StatusPublishResponse; on failure it
        // carries the original request and a PublishException wrapping the cause.
        try {
            return getPublisher().publishStatus(request);
        } catch (Exception e) {
            logger.warn(WARN_MESSAGE, e);
            return new StatusPublishResponse(request, new PublishException("Exception thrown when publishing.", e));
        }   	
    }
    
	/**
	 * Builds one Status with exactly one history entry. Each optional attribute is added only when
	 * its argument is non-null, so an empty string is still recorded while null is left out.
	 */
	private Status populateStatus(AutobahnMetadata metadata, StatusResult statusResult, StatusAction action, String appVersion,
	        String systemCode, String ipAddress, String errorMessage, String queueName, String s3Path, String systemUsername) {
		Status status = StatusBuilder.createStatusFromMetadata(metadata);
		// isNotEmpty rejects both null and "", so the username taken from the metadata is kept
		// unless a non-empty override is given.
		if (StringUtils.isNotEmpty(systemUsername)) {
			status.setSystemUsername(systemUsername);
		}
		StatusHistory statusHistory = StatusBuilder.createStatusHistory(statusResult, action, appVersion);
		ArrayList<StatusAttributes> statusAttributes = new ArrayList<StatusAttributes>();
		if (ipAddress != null) {
			statusAttributes.add(new StatusAttributes(StatusAttribute.CONSUMERIPADDRESS, ipAddress));
		}
		if (errorMessage != null) {
			statusAttributes.add(new StatusAttributes(StatusAttribute.EXCEPTIONMESSAGE, errorMessage));
		}
		if (queueName != null) {
			statusAttributes.add(new StatusAttributes(StatusAttribute.QUEUEURI, queueName));
		}
		if (s3Path != null) {
			statusAttributes.add(new StatusAttributes(StatusAttribute.S3PATH, s3Path));
		}
		if (systemCode != null) {
			statusAttributes.add(new StatusAttributes(StatusAttribute.SYSTEMCODE, systemCode));
		}
		statusHistory.setStatusAttributes(statusAttributes);
		// Arrays.asList gives a fixed-size list, so later code cannot add histories to it.
		status.setStatusHistories(Arrays.asList(statusHistory));
		return status;
	}

    @Override
    public StatusPublishResponse publishStatus(AutobahnMetadata metadata, StatusResult statusResult, StatusAction action, String appVersion, String systemCode,
            String ipAddress, String errorMessage, String queueName, String s3Path) {
        // Passing null as the override keeps the system username taken from the metadata.
        return publishStatus(metadata, statusResult, action, appVersion, systemCode, ipAddress, errorMessage, queueName, s3Path, null);
    }

	@Override
	public StatusPublishResponse publishStatus(AutobahnMetadata metadata, StatusResult statusResult, StatusAction action, String appVersion,
			String systemCode, String ipAddress, String errorMessage, String queueName, String s3Path, String systemUsernameOverride) {
		try {
			Status status = populateStatus(metadata, statusResult, action, appVersion, systemCode, ipAddress, errorMessage, queueName,
					s3Path, systemUsernameOverride);
			// Publish failures are already caught and logged inside publishStatus(Status); this
			// check logs the returned exception again rather than throwing it.
			StatusPublishResponse statusResponse = publishStatus(status);
			if (statusResponse.getException() != null) {
				logger.warn(WARN_MESSAGE, statusResponse.getException());
			}
			return statusResponse;
		} catch (Exception e) {
			String buildError = "Problem building Status for publishing. ";
			logger.warn(buildError + WARN_MESSAGE, e);
			return new StatusPublishResponse(null, new PublishException(buildError, e));
		}
		
	}
	
	public StatusKinesisPublisher getPublisher() {
		return publisher;
	}

	/**
	 * Replaces the publisher used by publishStatus(Status), which reads it through getPublisher on
	 * every call.
	 */
	public void setPublisher(StatusKinesisPublisher publisher) {
		this.publisher = publisher;
	}

}
