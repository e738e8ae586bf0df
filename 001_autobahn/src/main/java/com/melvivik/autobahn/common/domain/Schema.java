/*
 * Describes one registered message schema: its definition, type code, version, schema format,
 * stream, the environments it is deployed in, change history and namespace. Identity is only
 * messageTypeCode plus version: equals and hashCode ignore every other field, so two schemas with
 * different definitions but the same code and version are equal and replace each other in sets and
 * map keys. toString renders the object as JSON through Gson, while Jackson, driven by the class
 * annotation, leaves empty fields out.
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class defines the properties for the message schemas.
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Schema extends RegistryDomainParent {

    /**
     * Typed as Object, so whatever runtime type the caller stores (a string, a map, a JSON tree)
     * is what Gson and Jackson serialize.
     */
    private Object schemaDefinition;
    private String messageTypeCode;
    private String version;
    private SchemaType schemaType;
    private StreamType streamType;
    /**
     * Environment names are kept as plain strings, not as Environment constants, so no case or
     * value check is made here.
     */
    private List<String> deployedInEnvironments;
    private String changeHistory;
    private String namespace;

    public Object getSchemaDefinition() {
        return schemaDefinition;
    }

    public void setSchemaDefinition(Object schemaJson) {
        this.schemaDefinition = schemaJson;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(SchemaType schemaType) {
        this.schemaType = schemaType;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public String getMessageTypeCode() {
        return messageTypeCode;
    }

    public void setMessageTypeCode(String messageTypeCode) {
        this.messageTypeCode = messageTypeCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getDeployedInEnvironments() {
        return deployedInEnvironments;
    }

    public void setDeployedInEnvironments(List<String> deployedInenvironments) {
        this.deployedInEnvironments = deployedInenvironments;
    }

    public String getChangeHistory() {
        return changeHistory;
    }

    public void setChangeHistory(String changeHistory) {
        this.changeHistory = changeHistory;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String toString() {
        //Convert to schemaJson
        Gson gson = new Gson();
        // Gson reads fields directly, superclass fields included, and skips nulls by default; the
        // Jackson annotation has no effect on this output.
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance can equal a Schema when code and version match.
        if (obj == null || !(obj instanceof Schema)) {
            return false;
        }
        Schema thatSchema = (Schema) obj;
        // compares only messageTypeCode and version.
        return Objects.equals(this.messageTypeCode, thatSchema.messageTypeCode)
                && Objects.equals(this.version, thatSchema.getVersion());
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // HashCodeBuilder with its default seed and multiplier over the same two fields equals
        // compares, keeping the two consistent.
        return hashCodeBuilder.append(this.messageTypeCode)
                .append(this.version)
                .toHashCode();
    }
}
