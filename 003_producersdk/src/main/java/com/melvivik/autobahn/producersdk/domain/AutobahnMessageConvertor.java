/*
 * Maps between the SDK's ProducerMessage and the shared AutobahnMessage type. Outbound, the
 * caller's message is combined with its originating system code, client version, identity id and
 * environment. Inbound, the message's metadata is turned back into a ProducerMessage.
 */
package com.melvivik.autobahn.producersdk.domain;

import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.domain.Environment;

import java.util.Objects;

/**
 * <p>Converts between ProducerMessage and AutobahnMessage.
 * 
 *
 */
public class AutobahnMessageConvertor {


	/**
	 * Fields are passed through unchanged, with no checks of their own; a null message throws
	 * NullPointerException at the first getter.
	 */
	public static AutobahnMessage buildAutobahnMessage(ProducerMessage message, String originatingSystemCode, String clientVersion, String identityId, Environment environment) {
		return new AutobahnMessage(message.getNamespace(), 
				message.getMessageTypeCode(),
				message.getMessageVersion(), 
				originatingSystemCode,
				message.getCorrelationId(),
				message.getStreamType(),
				message.getActionType(),
				message.getPayload(),
				clientVersion,
				environment,
				message.getTags(),
				identityId);
	}

	/**
	 * Convenience method for building a ProducerMessage.
	 * 
	 * @param autobahnMessage
	 * @return ProducerMessage
	 */
	public static ProducerMessage buildProducerMessage(AutobahnMessage autobahnMessage) {

		// Fails early, with a message that names the argument, instead of failing on a later call.
		Objects.requireNonNull(autobahnMessage, "Argument \"autobahnMessage\" can not be null.");

		//Retrieve metadata object
		AutobahnMetadata autobahnMetadata = autobahnMessage.getAutobahnMetadata();

		// The ProducerMessage constructor reruns its own checks on length, required fields, action
		// type and tag limits, so metadata that breaks them throws IllegalArgumentException here.
		return new ProducerMessage(
				autobahnMetadata.getNamespace(),
				autobahnMetadata.getMessageTypeCode(), 
				autobahnMetadata.getMessageVersion(), 
				autobahnMetadata.getStream(), 
				autobahnMetadata.getCorrelationId(),
				autobahnMetadata.getActionType(),
				autobahnMessage.getPayload(),
				autobahnMetadata.getRoutingTags());
	}


}
