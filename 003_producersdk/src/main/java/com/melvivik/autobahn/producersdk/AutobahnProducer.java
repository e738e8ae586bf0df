package com.melvivik.autobahn.producersdk;

import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.exception.SchemaNotFoundException;
import com.melvivik.autobahn.common.exception.SchemaValidationException;
import com.melvivik.autobahn.producersdk.domain.AutobahnPublishResult;
import com.melvivik.autobahn.producersdk.domain.ProducerMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * <p>AutobahnProducer publishes message(s) to the Autobahn API system synchronously or asychronously. 
 * Autobahn provide respons for all publish requests.</p>
 * 
 *
 */
public interface AutobahnProducer {

	/**
	 * Synchronously publishes a message to Autobahn.  When this methods returns, the publish was successful
	 * or threw an exception.
	 * 
	 * @param message
	 * @return UUID trackingId a unique id given by Autobahn for cross team troubleshooting.
	 * @throws SchemaValidationException
	 * @throws SchemaNotFoundException
	 * @throws PublishException
	 */
	UUID publishSync(ProducerMessage message) throws SchemaValidationException, SchemaNotFoundException, PublishException;

	/**
	 * Synchronously publishes multiple messages to Autobahn.  When the method returns, all of the publishings were successful 
	 * or threw an exception.
	 * 
	 * @param messages
	 * @throws PublishException
	 */
	List<AutobahnPublishResult> publishBulkSync(List<ProducerMessage> messages) throws PublishException;

	/**
	 * Asynchronously publishes message(s) to Autobahn.  When the method return, the publish may not be complete.  Use the 
	 * return Future to determine if it has completed or to wait on its completion.
	 * 
	 * @param message whereby only messages that can be sent as one json is allowed
	 * @return Future
	 */
	Future publishASync(ProducerMessage message);

	/**
	 * Shutdown any resources created by the {@link AutobahnProducerImpl}.  Should only be called at the end of your program.
	 */
	void shutdown();

	/**
	 * Pre-cache the schema for a message to improve first publish speed.
	 * 
	 * @param namespace
	 * @param messageTypeCode
	 * @param messageVersion
	 * @throws RuntimeException
	 */
	void preCacheSchema(String namespace, String messageTypeCode, String messageVersion) throws RuntimeException;

}
