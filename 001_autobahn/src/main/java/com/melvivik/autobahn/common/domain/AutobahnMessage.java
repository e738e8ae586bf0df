/*
 * Carries one message as metadata plus a raw JSON payload string and converts it to and from a
 * JSON envelope whose two top-level keys are autobahnMetadata and payload. A single static Gson
 * instance serializes nulls and skips every field named payload. getJson therefore builds the
 * envelope by hand as a JsonObject tree, and createFromJson reads the payload back from a second
 * parse. Equality, hashing and the size estimate all rest on the same two fields.
 */
package com.melvivik.autobahn.common.domain;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public final class AutobahnMessage implements Serializable {

	/**
	 * Fixes the Java serialization form of this class, so existing serialized instances stay
	 * readable.
	 */
	private static final long serialVersionUID = -8546836888666366280L;
private AutobahnMetadata autobahnMetadata;
  /**
   * The payload is kept out of Gson's reflective output by the name-based exclusion strategy
   * below.
   */
  @Expose(serialize = false, deserialize = false)
  private String payload;

  /**
   * Shared by all instances and static methods. It is built once at class load, with null
   * serialization and the payload exclusion.
   */
  private static Gson gson = buildCustomDeserializer();
  private static JsonParser jsonParser = new JsonParser();

  /**
   * Constructor without an explicit Action Type.
   */
  public AutobahnMessage(String namespace, String messageTypeCode, String messageVersion, String originatingSystemCode,
                         String correlationId, StreamType stream, String payload, String producerMethod, Environment environment) {

    // The payload is stored as given and is not checked as JSON until getJson parses it.
    AutobahnMetadata constructedAutobahnMetadata = new AutobahnMetadata(namespace, messageTypeCode, messageVersion,
            originatingSystemCode, correlationId, stream, producerMethod, environment);

    setAutobahnMetadata(constructedAutobahnMetadata);
    setPayload(payload);
  }

  /**
   * Constructor with a Custom Action Type.
   */
  public AutobahnMessage(String namespace, String messageTypeCode, String messageVersion, String originatingSystemCode,
                               String correlationId, StreamType stream, ActionType actionType, String payload, String producerMethod, Environment environment) {

     AutobahnMetadata constructedAutobahnMetadata = new AutobahnMetadata(namespace, messageTypeCode, messageVersion,
             originatingSystemCode, correlationId, actionType, stream, producerMethod, environment);

     setAutobahnMetadata(constructedAutobahnMetadata);
     setPayload(payload);
  }


   /**
    * The routing-tag and system-username variants pass the map and username through to the
    * metadata unchanged.
    */
   public AutobahnMessage(String namespace, String messageTypeCode, String messageVersion, String originatingSystemCode,
                          String correlationId, StreamType stream, String payload, String producerMethod, Environment environment, Map<String, String> routingTags, String systemUsername) {

      AutobahnMetadata constructedAutobahnMetadata = new AutobahnMetadata(namespace, messageTypeCode, messageVersion,
              originatingSystemCode, correlationId, stream, producerMethod, environment, routingTags, systemUsername);

      setAutobahnMetadata(constructedAutobahnMetadata);
      setPayload(payload);

   }

   public AutobahnMessage(String namespace, String messageTypeCode, String messageVersion, String originatingSystemCode,
                          String correlationId, StreamType stream, ActionType actionType, String payload, String producerMethod,
                          Environment environment, Map<String, String> routingTags, String systemUsername) {

       AutobahnMetadata constructedAutobahnMetadata = new AutobahnMetadata(namespace, messageTypeCode, messageVersion,
               originatingSystemCode, correlationId, actionType, stream, producerMethod, environment, routingTags, systemUsername);

       setAutobahnMetadata(constructedAutobahnMetadata);
       setPayload(payload);

   }

  /**
   * Gson creates instances through this constructor.
   */
  public AutobahnMessage() {}

  public AutobahnMetadata getAutobahnMetadata() {
    return autobahnMetadata;
  }

  public void setAutobahnMetadata(AutobahnMetadata autobahnMetadata) {
    this.autobahnMetadata = autobahnMetadata;
  }

  /**
   * Payload is embedded as a parsed JSON value, not a quoted string, so it must hold valid JSON
   * text. Null metadata fields, and a null payload, are written as null.
   */
  public String getJson() {
    // Serializing and re-parsing turns the metadata into a JsonObject that can be nested under the
    // autobahnMetadata key.
    String jsonString = gson.toJson(autobahnMetadata);
    JsonObject metadataJsonObject = jsonParser.parse(jsonString).getAsJsonObject();
    JsonObject messageJsonObject = new JsonObject();
    messageJsonObject.add("autobahnMetadata", metadataJsonObject);
    // Parsing the payload nests it as a JSON value: payload {"a":1} is written as
    // "payload":{"a":1}, not as the quoted string "{\"a\":1}".
    messageJsonObject.add("payload", payload == null ? null : jsonParser.parse(payload));
    // Gson writes a JsonObject tree directly rather than by reflection, so the payload exclusion
    // does not drop this hand-added key.
    return gson.toJson(messageJsonObject);
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  /**
   * Two passes over the input: Gson fills the metadata and skips payload, then a plain parse
   * copies the payload element back as compact JSON text, so {"payload": { "a" : 1 }} yields the
   * string {"a":1}.
   */
  public static AutobahnMessage createFromJson(String json) {
    AutobahnMessage autobahnMessage = gson.fromJson(json, AutobahnMessage.class);

    JsonParser jsonParser = new JsonParser();
    JsonObject jsonObject = jsonParser.parse(json).getAsJsonObject();
    if (jsonObject.get("payload") != null) {
      String payloadString = jsonObject.get("payload").toString();
      autobahnMessage.setPayload(payloadString);
    }

    return autobahnMessage;
  }

  /**
   * A single Gson pass; because the payload field is excluded, getPayload returns null on the
   * result.
   */
  public static AutobahnMessage createMessageWithoutPayloadFromJson(String json) {
    return gson.fromJson(json, AutobahnMessage.class);
  }

  /**
   * The exclusion strategy is added only to not serialize/deserialize the
   * payload.
   *
   * @return Gson instance
   */
  private static Gson buildCustomDeserializer() {
    // The exclusion matches any field named payload in any class this Gson instance handles
    // reflectively, not only this class.
    return new GsonBuilder().serializeNulls().setExclusionStrategies(new ExclusionStrategy() {
      public boolean shouldSkipField(FieldAttributes f) {
        return (f.getName().equals("payload"));
      }

      public boolean shouldSkipClass(Class<?> clazz) {
        return false;
      }
    }).create();
  }

  @Override
  public String toString() {
    // Prints the raw payload text, which can be as long as the payload itself.
    return "AutobahnMessage [autobahnMetadata=" + autobahnMetadata  + ", payload=" + payload + "]";
  }

  /**
   * Returns the approximate size of the metadata plus the payload length,
   * in kilobytes of 1000 bytes, rounded up.
   * @return size in kilobytes
   */
  public long getSizeInKB()
  {
	  // Worked example: 1200 bytes of metadata plus a 301-character payload gives 1501, and 1501 /
	  // 1000 = 1.501 rounds up to 2. Payload length counts UTF-16 chars, not encoded bytes. With
	  // no metadata and no payload the result is 0.
	  double size = 0;

	  if (autobahnMetadata != null)
	  {
		  size = autobahnMetadata.getSizeInBytes();
	  }

	  if (payload != null)
	  {
		  size += payload.length();
	  }


	  return (long) Math.ceil(size / 1000.);
  }

  @Override
  public int hashCode() {
      // Combines the same two fields that equals compares, with seed 7 and multiplier 61, so equal
      // messages hash alike.
      int hash = 7;
      hash = 61 * hash + Objects.hashCode(this.autobahnMetadata);
      hash = 61 * hash + Objects.hashCode(this.payload);
      return hash;
  }

  @Override
  public boolean equals(Object obj) {
      if (obj == null) {
          return false;
      }
      // The class is final, so this exact-class check admits the same objects an instanceof test
      // would.
      if (getClass() != obj.getClass()) {
          return false;
      }
      final AutobahnMessage other = (AutobahnMessage) obj;
      if (!Objects.equals(this.autobahnMetadata, other.autobahnMetadata)) {
          return false;
      }
      return Objects.equals(this.payload, other.payload);
  }

}
