package com.melvivik.autobahn.producersdk.domain;

import com.melvivik.autobahn.common.domain.ActionType;
import com.melvivik.autobahn.common.domain.StreamType;

import java.util.HashMap;
import java.util.Map;

/**
 * All checks run in the constructors and setters, so an invalid message is never built.
 * setStreamType must run before setActionType, which reads the stream.
 */
public class ProducerMessage {  
    
    private static final String MESSAGE_TOO_MANY_TAGS = "Autobahn does not accept more than 10 tags on a message.";
	
	/**
	 * Limits: 40 characters for namespace, message version and tag keys and values; 60 for message
	 * type code; 10 tags.
	 */
	private int stringLengthForVariables = 40;
	private int maxMessageTypeCodeLength = 60;
	private int maxNumberOfTags = 10;
	
    private String correlationId;
    private String messageTypeCode;
    private String messageVersion;
    private StreamType stream;
    private String namespace;
    private String payload;
    private ActionType actionType;
    private Map<String, String> tags;
    
    /**
     * Without an ActionType argument the action type stays null. The EVENT requirement is only
     * checked when setActionType is called.
     */
    public ProducerMessage(String namespace, String messageTypeCode,String messageVersion, StreamType stream, String correlationId, String payload) {
        setCorrelationId(correlationId);
        setPayload(payload);
        setMessageTypeCode(messageTypeCode);
        setMessageVersion(messageVersion);
        setStreamType(stream);
        setNamespace(namespace);
    }
    
    public ProducerMessage(String namespace, String messageTypeCode,String messageVersion, StreamType stream, String correlationId, String payload, Map<String, String> tags) {
        setCorrelationId(correlationId);
        setPayload(payload);
        setMessageTypeCode(messageTypeCode);
        setMessageVersion(messageVersion);
        setStreamType(stream);
        setNamespace(namespace);
        setTags(tags);
    }
    
    public ProducerMessage(String namespace, String messageTypeCode,String messageVersion, StreamType stream, String correlationId, ActionType actionType, String payload) {
        setCorrelationId(correlationId);
        setPayload(payload);
        setMessageTypeCode(messageTypeCode);
        setMessageVersion(messageVersion);
        setStreamType(stream);
        setNamespace(namespace);
        setActionType(actionType);
    }
    
    public ProducerMessage(String namespace, String messageTypeCode,String messageVersion, StreamType stream, String correlationId, ActionType actionType, String payload, Map<String, String> tags) {
        setCorrelationId(correlationId);
        setPayload(payload);
        setMessageTypeCode(messageTypeCode);
        setMessageVersion(messageVersion);
        setStreamType(stream);
        setNamespace(namespace);
        setActionType(actionType);
        setTags(tags);
    }
    
    /**
     * A message specific identifier that is unique to a publishing client for the time horizon it is 
     * transmitting akin to a transaction identifier.  Clients may publish events using the same 
     * Correlation Id, and registered consumers may filter on this Correlation Id for their event 
     * consumption. 
     * 
     * @return The Correlation ID of a ProducerMessage.
     */
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * A message specific identifier that is unique to a publishing client for the time horizon it is 
     * transmitting akin to a transaction identifier.  Clients may publish events using the same 
     * Correlation Id, and registered consumers may filter on this Correlation Id for their event 
     * consumption. 
     * 
     * @param correlationId  - must be 256 bytes or less
     */
    public final void setCorrelationId(String correlationId) {
    	// Counts bytes in the platform default charset, not characters. Under UTF-8, 100
    	// three-byte characters make 300 bytes and are rejected. Null is accepted.
    	if(correlationId != null && correlationId.getBytes().length > 256)throw new IllegalArgumentException("CorrelationId must be 256 bytes or less.");
        // Only the exact string "::" is rejected.
        if("::".equals(correlationId)) throw new IllegalArgumentException("CorrelationId cannot be \"::\" due to Pearson API rules");    
        this.correlationId = correlationId;
    }

    /**
     * @return The Payload of a ProducerMessage.
     */
    public String getPayload() {
        return payload;
    }

    /**
     * @return The message type code of a ProducerMessage.
     */
    public String getMessageTypeCode() {
        return messageTypeCode;
    }
    
    /**
     * @return The message version of a ProducerMessage.
     */
    public String getMessageVersion() {
        return messageVersion;
    }

    /**
     * @return The stream type of a ProducerMessage.
     */
    public StreamType getStreamType() {
        return stream;
    }
    
    /**
     * @return The namespace of a ProducerMessage.
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @param namespace
     * 
     */
    private void setNamespace(String namespace) {
        // Only null is rejected; an empty namespace passes, unlike type code and version. Length
        // is in UTF-16 chars.
        if (null == namespace) throw new IllegalArgumentException("Namespace is required.");
        if (namespace.length() > stringLengthForVariables) throw new IllegalArgumentException("Autobahn does not expect more than " + stringLengthForVariables + " characters in namespace field.");
        
        this.namespace = namespace;
    }

    /**
     * 
     * @param stream
     */
    private void setStreamType(StreamType stream) {
        if (stream == null) throw new IllegalArgumentException("Stream is required.");
        
        this.stream = stream;
    }
    /**
     * 
     * @param messageTypeCode
     */
    private void setMessageTypeCode(String messageTypeCode) {
        if ((messageTypeCode == null) || messageTypeCode.isEmpty()) throw new IllegalArgumentException("MessageTypeCode is required.");   
        if (messageTypeCode.length() > maxMessageTypeCodeLength) throw new IllegalArgumentException("Autobahn does not expect more than " + maxMessageTypeCodeLength + " characters in messageTypeCode field.");       
        this.messageTypeCode = messageTypeCode;
    }

    /**
     * 
     * @param messageVersion
     */
    private void setMessageVersion(String messageVersion) {
        if ((messageVersion == null) || messageVersion.isEmpty()) throw new IllegalArgumentException("Message version is required.");   
        if (messageVersion.length() > stringLengthForVariables) throw new IllegalArgumentException("Autobahn does not expect more than " + stringLengthForVariables + " characters in Message Version field.");
        
        this.messageVersion = messageVersion;
    }

    /**
     * @param payload
     */
    private void setPayload(String payload) {
        // Payload is stored without any check and may be null.
        this.payload = payload;
    }

    /**
     * @return The action type of ProducerMessage.  May be null for streams other than EVENT.
     */
    public ActionType getActionType() {
        return actionType;
    }

    /**
     * @param actionType
     */
    public void setActionType(ActionType actionType) {
        // Matches the stream's toString() against "EVENT" ignoring case. Other streams accept a
        // null action type.
        if (this.getStreamType().toString().equalsIgnoreCase("EVENT") && actionType == null) throw new IllegalArgumentException("ActionType is required for Events.");
        this.actionType = actionType;
    }

    /**
     * 
     * @return The routing tags of a ProducerMessage.
     */
    public Map<String, String> getTags() {
        // Returns the stored map itself, or null when no tags were added. Changes made through it
        // skip the tag limits.
        return tags;
    }

    /**
     * 
     * @param tags
     */
    public void setTags(Map<String, String> tags) {
    	// Clears first, so on failure no tags from the earlier set remain. An empty map leaves
    	// tags null. Entries are copied into a new map, so later changes to the caller's map have
    	// no effect.
    	this.tags = null;          //Empty the tags map
    	if(tags != null){
    		if (tags.size() > maxNumberOfTags) throw new IllegalArgumentException(MESSAGE_TOO_MANY_TAGS);
    		try {
    			for (Map.Entry<String, String> entry : tags.entrySet()) {
    				this.addTag(entry.getKey(), entry.getValue());
    			}
    		} catch (IllegalArgumentException e) {
    			// Drops the tags added before the bad entry, so a failed call leaves no tags
    			// rather than some of them.
    			this.tags = null;
    			throw e;
    		}
    	}
    }

    /**
     * @param key
     * @param value
     */
    public void addTag(String key, String value){
        // Blankness is tested on the trimmed text, but the key and value are stored and
        // length-checked untrimmed.
        if (key == null || key.trim().isEmpty() || value == null || value.trim().isEmpty()) throw new IllegalArgumentException("Keys or values of tags cannot be null or empty.");
        if (key.length() > stringLengthForVariables || value.length() > stringLengthForVariables) throw new IllegalArgumentException("Autobahn does not expect more than " + stringLengthForVariables + " characters in key or value of the tags.");
        if (this.tags != null) {
        	// The count check runs before put, so with 10 tags even replacing an existing key
        	// throws.
        	if ((this.tags.size() + 1) > maxNumberOfTags) throw new IllegalArgumentException(MESSAGE_TOO_MANY_TAGS);
        	this.tags.put(key, value); // Note: Duplicates may override on a put.
        } else {
        	this.tags = new HashMap<>();
        	this.tags.put(key, value);
        }
    }

	@Override
    public String toString() {
        // Includes the full payload and all tags in the text.
        return "ProducerMessage [correlationId=" + correlationId + ", messageTypeCode=" + messageTypeCode
                + ", messageVersion=" + messageVersion + ", stream=" + stream + ", namespace=" + namespace
                + ", payload=" + payload + ", actionType=" + actionType + ", tags=" + tags + "]";
    }

}
